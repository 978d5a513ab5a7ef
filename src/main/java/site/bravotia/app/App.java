package site.bravotia.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.core.AppLockLifecycleCallbacks;
import app.core.AppPreferencesState;

/**
 * The app's start: settings, the auto-lock, the "messages" channel and the pulse, before any screen
 * runs. WorkManager takes its configuration from here.
 */
public final class App extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferencesState.prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // A cold start with a stored PIN opens on the lock screen.
        AppPreferencesState.locked = AppPreferencesState.hasPin();
        registerActivityLifecycleCallbacks(new AppLockLifecycleCallbacks());
        NotificationChannel channel = new NotificationChannel("messages", getString(R.string.channel_messages),
                NotificationManager.IMPORTANCE_HIGH);
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        AppPreferencesState.schedulePulse(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }
}
