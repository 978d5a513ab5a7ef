/*
 * Handles a dialog button press in one of two ways, chosen by kind. Kind 0 opens a URI from the
 * main screen in whatever app handles ACTION_VIEW. Any other kind saves the chosen browsing mode
 * to the shared preferences, shuts Tor down when the mode is normal, and restarts the app from the
 * settings screen in a fresh task. What target and extra hold depends on kind, so callers must
 * pair them the way the casts below expect.
 */
package app.core;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.ConnectActivity;
import site.bravotia.app.MainActivity;
import site.bravotia.app.SettingsActivity;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {

    public final int kind;

    /**
     * For kind 0 this is the MainActivity; for any other kind it is the mode string to store.
     */
    public final Object target;

    /**
     * For kind 0 this is the Uri to open; for any other kind it is the SettingsActivity used to
     * relaunch the app.
     */
    public final Object extra;

    public DialogChoiceListener(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        Object extra = this.extra;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) target;
                Uri uri = (Uri) extra;
                // If no installed app can view the URI, the exception is swallowed and the press
                // has no effect.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, (Uri) null);
                    intent.setData(uri);
                    mainActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return;
            default:
                SharedPreferences sharedPreferences = AppPreferencesState.prefs;
                if (sharedPreferences == null) {
                    // This throws when the preferences were never initialized, so the throw null
                    // after it is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // the new mode when it is read back below.
                sharedPreferences.edit().putString("mode", (String) target).apply();
                // leaving Tor mode stops Tor and clears the WebView proxy
                if (target.equals("normal")) {
                    TorManager.stop();
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        ProxyController.getInstance().clearProxyOverride(AppPreferencesState.mainExecutor, new TorStatusRunnable(4));
                    }
                }
                Context context = (SettingsActivity) extra;
                Intrinsics.checkNotNullParameter(context, "ctx");
                SharedPreferences sharedPreferences2 = AppPreferencesState.prefs;
                if (sharedPreferences2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("sp");
                    throw null;
                }
                // Example: mode tor with Tor not yet ready opens ConnectActivity, while mode
                // normal, or tor once it is ready, opens MainActivity. CLEAR_TASK removes the
                // settings screen and everything beneath it.
                context.startActivity(new Intent(context, "tor".equals(sharedPreferences2.getString("mode", null)) && !TorManager.isReady() ? ConnectActivity.class : MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
        }
    }
}
