package app.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import site.bravotia.app.MainActivity;
import site.bravotia.app.SettingsActivity;

public final class WebClient extends WebViewClient {
    public final MainActivity activity;

    public WebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        I0.i.e(view, "view");
        View progressBar = this.activity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(0);
        } else {
            I0.i.h("loadBar");
            throw null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        I0.i.e(view, "view");
        View progressBar = this.activity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(8);
        } else {
            I0.i.h("loadBar");
            throw null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        I0.i.e(view, "view");
        I0.i.e(req, "req");
        Uri url = req.getUrl();
        String scheme = url.getScheme();
        MainActivity mainActivity = this.activity;
        // The "ladaapp" scheme is always consumed. Only the host "settings" does anything.
        if (I0.i.a(scheme, "ladaapp")) {
            if (I0.i.a(url.getHost(), "settings")) {
                mainActivity.startActivity(new Intent(mainActivity, (Class<?>) SettingsActivity.class));
            }
            return true;
        }
        // Own hosts stay in the WebView, switched to the address that fits the current mode
        if ((I0.i.a(url.getScheme(), "http") || I0.i.a(url.getScheme(), "https")) && AppSettings.isOwnHost(url.getHost())) {
            SharedPreferences sharedPreferences = AppSettings.prefs;
            if (sharedPreferences == null) {
                I0.i.h("sp");
                throw null;
            }
            if (I0.i.a(sharedPreferences.getString("mode", null), "tor") != I0.i.a(url.getHost(), "hidden.example")) {
                String string = url.toString();
                I0.i.d(string, "toString(...)");
                view.loadUrl(AppSettings.resolveUrl(string));
                return true;
            }
            return false;
        }
        // Any other link asks the user before leaving the app
        mainActivity.getClass();
        A.j_2 dialogBuilder = new A.j_2(mainActivity);
        dialogBuilder.g(2131624013);
        SharedPreferences sharedPreferences2 = AppSettings.prefs;
        if (sharedPreferences2 != null) {
            dialogBuilder.d(I0.i.a(sharedPreferences2.getString("mode", null), "tor") ? 2131624014 : 2131624012);
            dialogBuilder.f(2131624053, new ConfirmListener(mainActivity, 0, url));
            dialogBuilder.e(2131623979, null);
            dialogBuilder.h();
            // Returning true keeps the WebView from opening the link itself.
            return true;
        }
        I0.i.h("sp");
        throw null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        I0.i.e(view, "view");
        I0.i.e(req, "req");
        I0.i.e(error, "error");
        // Failed subresources are ignored; only a main-frame failure updates the error panel.
        if (req.isForMainFrame()) {
            this.activity.updateErrorPanel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        I0.i.e(view, "view");
        I0.i.e(req, "req");
        Uri url = req.getUrl();
        // Returning null lets non-HTTP schemes load without this filter.
        if (!I0.i.a(url.getScheme(), "http") && !I0.i.a(url.getScheme(), "https")) {
            return null;
        }
        SharedPreferences sharedPreferences = AppSettings.prefs;
        if (sharedPreferences == null) {
            I0.i.h("sp");
            throw null;
        }
        // In tor mode only the onion host may load, otherwise only the clearnet hosts
        boolean allowed;
        if (I0.i.a(sharedPreferences.getString("mode", null), "tor")) {
            // This is an exact, case-sensitive match, so in tor mode every other host is blocked,
            // third-party ones included.
            allowed = I0.i.a(url.getHost(), "hidden.example");
        } else {
            String host = url.getHost();
            if (host != null) {
                String lowerHost = host.toLowerCase(Locale.ROOT);
                I0.i.d(lowerHost, "toLowerCase(...)");
                // The final test excludes a host spelled exactly "hidden.example" from clearnet
                // mode.
                allowed = (lowerHost.equals("shop.example") || lowerHost.equals("www.shop.example")
                        || lowerHost.equals("hidden.example"))
                        && !I0.i.a(url.getHost(), "hidden.example");
            } else {
                allowed = false;
            }
        }
        if (allowed) {
            return null;
        }
        // A blocked request gets an empty 403 body instead of reaching the network.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", v0.r_2.b, new ByteArrayInputStream(new byte[0]));
    }
}
