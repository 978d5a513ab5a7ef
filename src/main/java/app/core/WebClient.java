/*
 * Steers the WebView's navigation and network traffic by the stored "mode" preference, and drives
 * the activity's progress bar and error panel. Navigation to the app's custom scheme opens
 * settings, and own hosts are reloaded through AppPreferencesState when the host does not match
 * the current mode. Other links go through a confirmation dialog before leaving the app. Each http
 * or https request is also filtered by host, and blocked ones are answered with an empty 403
 * response.
 */
package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Locale;

import site.bravotia.app.MainActivity;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;

public final class WebClient extends WebViewClient {
    public final MainActivity activity;

    public WebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        View progressBar = this.activity.progressBar;
        // The bar shown here is hidden again in onPageFinished, while ChromeClient sets its
        // progress value.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        View progressBar = this.activity.progressBar;
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri url = req.getUrl();
        String scheme = url.getScheme();
        MainActivity mainActivity = this.activity;
        // Every URL with this scheme is consumed; only the "settings" host does anything, other
        // hosts are ignored.
        if ("ladaapp".equals(scheme)) {
            if ("settings".equals(url.getHost())) {
                mainActivity.startActivity(new Intent(mainActivity, SettingsActivity.class));
            }
            return true;
        }
        // Own hosts stay in the WebView, switched to the address that fits the current mode
        if (("http".equals(scheme) || "https".equals(scheme)) && AppPreferencesState.isOwnHost(url.getHost())) {
            // A reload happens when mode and host disagree: tor mode with another own host, or any
            // other mode with hidden.example; resolveUrl supplies the matching address, and
            // returning false lets WebView load a URL already on the right host.
            if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) != "hidden.example".equals(url.getHost())) {
                view.loadUrl(AppPreferencesState.resolveUrl(url.toString()));
                return true;
            }
            return false;
        }
        // Any other link asks the user before leaving the app
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle(R.string.leave_app_title);
        dialogBuilder.setMessage("tor".equals(AppPreferencesState.prefs.getString("mode", null)) ? R.string.leave_app_message_tor : R.string.leave_app_message);
        // The open button hands the URI to DialogChoiceListener with choice 0, cancel just closes
        // the dialog, and returning true keeps the WebView from loading the link meanwhile.
        dialogBuilder.setPositiveButton(R.string.leave_app_open, new DialogChoiceListener(mainActivity, 0, url));
        dialogBuilder.setNegativeButton(R.string.dialog_cancel, null);
        dialogBuilder.show();
        return true;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        // Subresource failures are ignored; only a main-frame error refreshes the activity's error
        // panel.
        if (req.isForMainFrame()) {
            this.activity.updateErrorPanel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Uri url = req.getUrl();
        // Schemes other than http and https, such as data: or blob:, pass through, since null
        // means normal loading.
        if (!"http".equals(url.getScheme()) && !"https".equals(url.getScheme())) {
            return null;
        }
        // In tor mode only the onion host may load, otherwise only the clearnet hosts
        boolean allowed;
        if ("tor".equals(AppPreferencesState.prefs.getString("mode", null))) {
            allowed = "hidden.example".equals(url.getHost());
        } else {
            String host = url.getHost();
            if (host != null) {
                String lowerHost = host.toLowerCase(Locale.ROOT);
                // The hidden.example term is cancelled by the final check, so outside tor mode
                // only the two shop hosts pass, compared case-insensitively; a null host is
                // blocked.
                allowed = (lowerHost.equals("shop.example") || lowerHost.equals("www.shop.example")
                        || lowerHost.equals("hidden.example"))
                        && !"hidden.example".equals(url.getHost());
            } else {
                allowed = false;
            }
        }
        if (allowed) {
            return null;
        }
        // A 403 with an empty body ends the fetch without touching the network, whereas the null
        // returns above let WebView load normally.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
