/*
 * Keeps process-wide state for an embedded Tor service and drives its start-up and shutdown. start
 * writes a torrc, registers a local broadcast receiver, binds the service and begins a 500 ms
 * polling loop run by TorStatusRunnable. TorStatusReceiver, TorServiceConnection and that loop
 * update the volatile status, socksPort and bootstrapProgress fields and then call
 * notifyListeners. startAndWait lets a background thread block until Tor is ready or fails, and
 * stop undoes the binding and resets every field. Listener callbacks are posted through
 * mainHandler, so they run on the main thread whichever thread changed the state.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import kotlin.io.CloseableKt;
import org.torproject.jni.TorService;

public abstract class TorManager {
    /**
     * Application context saved by start so that stop can later unbind and unregister; stop does
     * nothing while it is still null.
     */
    public static Context appContext;
    public static volatile int bootstrapProgress;
    /**
     * True only after bindService succeeded and until stop runs; start checks it to avoid binding
     * twice, and the polling loop ends once it is false.
     */
    public static boolean bound;
    /**
     * Single background thread for blocking Tor queries (port and bootstrap progress), so they
     * stay off the main thread and never overlap each other.
     */
    public static final ExecutorService executor;
    /**
     * Function0 callbacks invoked after each state change; the copy-on-write set lets callbacks be
     * added or removed while an iteration is in progress.
     */
    public static final CopyOnWriteArraySet listeners;
    public static final Handler mainHandler;
    /**
     * -1 means no port is known yet; isReady requires a positive value.
     */
    public static volatile int socksPort = -1;
    public static volatile TorState status = TorState.OFF;
    public static final TorServiceConnection serviceConnection = new TorServiceConnection();
    public static final TorStatusReceiver statusReceiver = new TorStatusReceiver();
    public static TorService torService;

    /**
     * Polls every 500 ms for up to 90 seconds. It returns true as soon as isReady holds and false
     * at once when status becomes ERROR; after the deadline, one last isReady check decides.
     * Calling it on the main thread would stall for the full timeout, because the posted start
     * could not run until this method returns.
     */
    public static boolean startAndWait(Context context) {
        try {
            if (isReady()) {
                return true;
            }
            mainHandler.post(() -> start(context));
            long currentTimeMillis = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() >= currentTimeMillis + 90000) {
                    break;
                } else if (isReady()) {
                    return true;
                } else {
                    if (status == TorState.ERROR) {
                        return false;
                    }
                    Thread.sleep(500);
                }
            }
            if (isReady()) {
                return true;
            }
            return false;
        } catch (Throwable undeclared) {
            // Checked exceptions, such as the InterruptedException from sleep, pass through
            // unchanged without a throws clause.
            throw rethrow(undeclared);
        }
    }

    public static boolean notifyListeners() {
        return mainHandler.post(new TorStatusRunnable(1));
    }

    public static boolean isReady() {
        return status == TorState.ON && socksPort > 0;
    }

    /**
     * Repeat calls while bound only re-notify listeners. Otherwise the state is reset to STARTING
     * with no port and zero progress before binding, so values left from an earlier run are not
     * reported.
     */
    public static void start(Context context) {
        Context applicationContext = context.getApplicationContext();
        appContext = applicationContext;
        if (bound) {
            notifyListeners();
            return;
        }
        try {
            // Overwrites the torrc with a client-only configuration that avoids disk writes before
            // the service is bound; any failure writing it is swallowed and start carries on.
            File torrc = TorService.getTorrc(applicationContext);
            FileOutputStream fileOutputStream = new FileOutputStream(torrc);
            try {
                byte[] bytes = "ClientOnly 1\nAvoidDiskWrites 1\n".getBytes(StandardCharsets.UTF_8);
                fileOutputStream.write(bytes);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    // Closes the stream and keeps the original error as the one thrown, the same
                    // way try-with-resources does.
                    CloseableKt.closeFinally(fileOutputStream, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Exception unused) {
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(applicationContext);
        TorStatusReceiver torStatusReceiver = statusReceiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("org.torproject.android.intent.action.STATUS");
        intentFilter.addAction("org.torproject.android.intent.action.ERROR");
        // Registering before bindService means status broadcasts sent while the service starts are
        // caught.
        broadcasts.registerReceiver(torStatusReceiver, intentFilter);
        status = TorState.STARTING;
        bootstrapProgress = 0;
        socksPort = -1;
        bound = applicationContext.bindService(new Intent(applicationContext, TorService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            status = TorState.ERROR;
            // stop() unregisters only when bound, so a failed bind takes its receiver back here.
            broadcasts.unregisterReceiver(torStatusReceiver);
        }
        notifyListeners();
        // Starts the polling loop after 500 ms; each TorStatusRunnable(2) reschedules itself until
        // status is ON, OFF or ERROR, or bound is false.
        mainHandler.postDelayed(new TorStatusRunnable(2), 500);
    }

    /**
     * Unbinding and unregistering happen only when bound, and errors from either are ignored. If
     * start was never called, appContext is null and nothing is reset or notified.
     */
    public static void stop() {
        Context context = appContext;
        if (context != null) {
            if (bound) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception unused) {
                }
                try {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(statusReceiver);
                } catch (Exception unused2) {
                }
            }
            bound = false;
            torService = null;
            status = TorState.OFF;
            socksPort = -1;
            bootstrapProgress = 0;
            notifyListeners();
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // A handler on the main looper, so listener notifications and polling run on the UI thread
        // whatever thread triggers them.
        Handler handler = new Handler(Looper.getMainLooper());
        mainHandler = handler;
        ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        executor = newSingleThreadExecutor;
        listeners = new CopyOnWriteArraySet();
    }
}
