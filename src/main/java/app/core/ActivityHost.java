package app.core;

import D.B_2;
import D.D_2;
import D.N_2;
import D.W_2;
import D.m0_2;
import D.n0_2;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.WeakHashMap;

import site.bravotia.app.LockActivity;

/**
 * Base activity: edge-to-edge window, screenshot blocking and the PIN lock on resume.
 */
public abstract class ActivityHost extends h.h_2 {

    /** Status bar color taken on create; used as the content background. */
    public int savedStatusBarColor;

    public ActivityHost() {
        e.b.f("androidx:appcompat", new V.a_2(this));
        i(new h.g_2(this));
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
        savedStatusBarColor = statusBarColor != 0 ? statusBarColor : getColor(2131099696);
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= 30) {
            W_2.a(window, false);
        } else {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x700);
        }
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        Window controllerWindow = getWindow();
        getWindow().getDecorView();
        o0.f_2 ctl;
        if (Build.VERSION.SDK_INT >= 30) {
            ctl = new n0_2(controllerWindow);
        } else {
            ctl = new m0_2(controllerWindow);
        }
        boolean light = getResources().getBoolean(2131034117);
        ctl.w(light);
        ctl.v(light);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        // The content background takes the saved status bar color, which shows behind the
        // transparent system bars.
        content.setBackgroundColor(savedStatusBarColor);
        D.h_2 listener = new D.h_2();
        WeakHashMap map = N_2.a;
        D_2.u(content, listener);
        B_2.c(content);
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
            getWindow().addFlags(8192);
        } else {
            getWindow().clearFlags(8192);
        }
    }
}
