package site.bravotia.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.core.AppPreferencesState;
import app.core.TorManager;

/**
 * Instant notifications: a foreground service whose worker thread checks the pulse every few
 * seconds, connecting Tor first in Tor mode.
 */
public final class LiveService extends Service {

    public static final long INTERVAL_MS = 30000;

    /** True while the service runs; PulseWorker skips its check meanwhile. */
    public static volatile boolean running;

    private Thread worker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (worker == null) {
            running = true;
            Notification notification = new NotificationCompat.Builder(this, "messages")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.live_notification_title))
                    .setContentText(getString(R.string.live_notification_text))
                    .setOngoing(true)
                    .setSilent(true)
                    .build();
            startForeground(2, notification);
            worker = new Thread(this::checkLoop, "live");
            worker.start();
        }
        return START_STICKY;
    }

    private void checkLoop() {
        while (running) {
            try {
                if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady()) {
                    TorManager.startAndWait(getApplicationContext());
                }
                synchronized (AppPreferencesState.lock) {
                    AppPreferencesState.checkPulse(getApplicationContext());
                }
                Thread.sleep(INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
