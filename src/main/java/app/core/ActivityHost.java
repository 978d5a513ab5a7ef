package app.core;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import site.bravotia.app.LockActivity;
import site.bravotia.app.R;

/**
 * Base activity: edge-to-edge window, screenshot blocking and the PIN lock on resume.
 */
public abstract class ActivityHost extends AppCompatActivity {

    /** Status bar color taken on create; used as the content background. */
    public int savedStatusBarColor;

    public ActivityHost() {
        savedStatusBarColor = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applySecureFlag();
        // The color must be read before it is set to 0 below; read afterwards it would always be 0
        // and fall back to the resource color.
        int statusBarColor = getWindow().getStatusBarColor();
        // A transparent status bar falls back to a resource color.
        savedStatusBarColor = statusBarColor != 0 ? statusBarColor : getColor(R.color.window_background);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        Window controllerWindow = getWindow();
        getWindow().getDecorView();
        WindowInsetsControllerCompat ctl = new WindowInsetsControllerCompat(controllerWindow, getWindow().getDecorView());
        boolean light = getResources().getBoolean(R.bool.light_system_bars);
        ctl.setAppearanceLightStatusBars(light);
        ctl.setAppearanceLightNavigationBars(light);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        // The content background takes the saved status bar color, which shows behind the
        // transparent system bars.
        content.setBackgroundColor(savedStatusBarColor);
        // The window is edge to edge, so the content is padded by the system bars.
        OnApplyWindowInsetsListener listener = (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(content, listener);
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Reapplies the screenshot setting and shows the lock screen when the app is locked and a PIN is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, so a change made on the settings screen reaches other screens
        // when they return.
        applySecureFlag();
        if (AppPreferencesState.locked) {
            String pinHash = AppPreferencesState.prefs.getString("pin_hash", null);
            // LockActivity is excluded so it does not start itself again. Without a stored PIN,
            // the locked state shows nothing.
            if (pinHash != null && pinHash.length() != 0 && !(this instanceof LockActivity)) {
                startActivity(new Intent(this, LockActivity.class).putExtra("mode", "unlock"));
                // Disables the transition animation, so the lock screen appears without one.
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Sets or clears the secure window flag according to the screenshot blocking setting.
     */
    public final void applySecureFlag() {
        if (AppPreferencesState.prefs.getBoolean("block_shots", true)) {
            getWindow().addFlags(LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(LayoutParams.FLAG_SECURE);
        }
    }
}
