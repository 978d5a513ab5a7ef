package site.bravotia.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.core.TorManager;
import app.core.AppPreferencesState;

/**
 * Controllo delle notifiche in background tramite AppPreferencesState.checkPulse(),
 * eseguito sotto il lock di AppPreferencesState.
 * Tenta la connessione Tor se non gia' attiva.
 * Skip se LiveService e' gia' attivo.
 */
public final class PulseWorker extends Worker {

    public PulseWorker(@NonNull Context ctx, @NonNull WorkerParameters p) {
        super(ctx, p);
    }

    @NonNull
    @Override
    public final Result doWork() {
        SharedPreferences sp = AppPreferencesState.prefs;
        // "notify" defaults to on. With no mode stored, setup is unfinished and there is nothing
        // to check.
        if (!sp.getBoolean("notify", true)
                || sp.getString("mode", null) == null) {
            return Result.success();
        }
        // Se LiveService e' gia' attivo: skip
        if (LiveService.running) return Result.success();

        // Set before startAndWait, so a failed start is still stopped in finally.
        boolean torWeStarted = false;
        try {
            // Tor non pronto? Avvialo e aspetta
            if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady()) {
                // Da qui Tor viene fermato nel finally, anche se l'avvio fallisce
                torWeStarted = true;
                Context appCtx = getApplicationContext();
                // Returning here still runs the finally block.
                if (!TorManager.startAndWait(appCtx)) {
                    // Tor non si e' avviato — skip
                    return Result.success();
                }
            }

            Context appCtx = getApplicationContext();
            // Keeps checkPulse from overlapping other holders of the same lock.
            synchronized (AppPreferencesState.lock) {
                AppPreferencesState.checkPulse(appCtx);
            }
        } catch (Exception ignored) {
        } finally {
            // Ferma Tor solo se siamo stati noi ad avviarlo e non serve in foreground
            if (torWeStarted && AppPreferencesState.startedActivities <= 0 && !LiveService.running)
                TorManager.stop();
        }
        // Success is reported even after a swallowed exception, so WorkManager never retries a
        // failed run.
        return Result.success();
    }
}
