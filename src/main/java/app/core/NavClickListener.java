/*
 * Handles two buttons, chosen by kind: kind 0 retries from MainActivity's error state, and any
 * other kind confirms the mode picked on WelcomeActivity. A retry goes through ConnectActivity
 * when Tor mode is on but Tor is not ready, carrying the page to return to. Otherwise it hides the
 * error panel and either reloads the page or loads the marketplace start page. Confirming saves
 * the mode to the shared preferences, then asks whether to set a PIN in a dialog that must be
 * answered.
 */
package app.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import site.bravotia.app.ConnectActivity;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;
import site.bravotia.app.WelcomeActivity;

public final class NavClickListener implements View.OnClickListener {

    public final int kind;

    public final ActivityHost target;

    public NavClickListener(ActivityHost target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ActivityHost target = this.target;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                SharedPreferences prefs = AppPreferencesState.prefs;
                boolean torMode = "tor".equals(prefs.getString("mode", null));
                String baseUrl = "https://shop.example";
                if (torMode && !TorManager.isReady()) {
                    // Tor is not connected yet: reconnect and continue at the current page
                    Intent intent = new Intent(activity, ConnectActivity.class);
                    WebView webView = activity.web;
                    String url = webView.getUrl();
                    if (url == null) {
                        url = ("tor".equals(prefs.getString("mode", null))
                                ? "http://hidden.example" : baseUrl)
                                .concat("/marketplace");
                    }
                    // The return URL travels as the intent data, and finish removes this screen
                    // once the connect screen has been started.
                    activity.startActivity(intent.setData(Uri.parse(url)));
                    activity.finish();
                } else {
                    View errorPanel = activity.errorPanel;
                    errorPanel.setVisibility(View.GONE);
                    WebView webView = activity.web;
                    String url = webView.getUrl();
                    // A page that is already loaded is reloaded in place; a null or empty URL
                    // means nothing has loaded yet.
                    if (url != null && url.length() != 0) {
                        webView.reload();
                    } else {
                        // pendingUrl is not loaded here; the ready callback (SettingsCallback kind
                        // 0) loads it and then clears it.
                        activity.pendingUrl = ("tor".equals(prefs.getString("mode", null))
                                ? "http://hidden.example" : baseUrl)
                                .concat("/marketplace");
                        activity.applyProxySettings();
                    }
                }
                return;
            }
            default: {
                WelcomeActivity welcomeActivity = (WelcomeActivity) target;
                String mode = welcomeActivity.mode;
                // If no mode has been picked yet, the tap does nothing.
                if (mode != null) {
                    AppPreferencesState.prefs.edit().putString("mode", mode).apply();
                    AlertDialog.Builder dialog = new AlertDialog.Builder(welcomeActivity);
                    dialog.setTitle(R.string.pin_offer_title);
                    dialog.setMessage(R.string.pin_offer_message);
                    dialog.setPositiveButton(R.string.pin_offer_set, new WelcomeDialogListener(welcomeActivity, 0));
                    dialog.setNegativeButton(R.string.not_now, new WelcomeDialogListener(welcomeActivity, 1));
                    // The dialog cannot be cancelled, so neither back nor a tap outside it can
                    // skip the choice.
                    dialog.setCancelable(false);
                    dialog.show();
                }
                return;
            }
        }
    }
}
