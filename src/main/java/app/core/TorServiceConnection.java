/*
 * Service connection for the Tor binding. On connect it stores the service taken from the local
 * binder. On disconnect it clears the service and the port and sets status to OFF unless it is
 * ERROR. Both callbacks then notify listeners.
 */
package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.torproject.jni.TorService;

public final class TorServiceConnection implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // A binder of any other type leaves torService null, so port and bootstrap queries find no
        // service.
        TorService.LocalBinder localBinder = iBinder instanceof TorService.LocalBinder ? (TorService.LocalBinder) iBinder : null;
        TorManager.torService = localBinder != null ? localBinder.getService() : null;
        TorManager.notifyListeners();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        TorManager.torService = null;
        if (TorManager.status != TorState.ERROR) {
            TorManager.status = TorState.OFF;
        }
        TorManager.socksPort = -1;
        TorManager.notifyListeners();
    }
}
