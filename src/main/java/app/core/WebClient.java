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

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import site.bravotia.app.MainActivity;
import site.bravotia.app.SettingsActivity;

public final class WebClient extends WebViewClient {
    public final MainActivity activity;

    public WebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        View progressBar = this.activity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(0);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loadBar");
            throw null;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        View progressBar = this.activity.progressBar;
        if (progressBar != null) {
            progressBar.setVisibility(8);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("loadBar");
            throw null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Uri url = req.getUrl();
        String scheme = url.getScheme();
        MainActivity mainActivity = this.activity;
        // The "ladaapp" scheme is always consumed. Only the host "settings" does anything.
        if (Intrinsics.areEqual(scheme, "ladaapp")) {
            if (Intrinsics.areEqual(url.getHost(), "settings")) {
                mainActivity.startActivity(new Intent(mainActivity, (Class<?>) SettingsActivity.class));
            }
            return true;
        }
        // Own hosts stay in the WebView, switched to the address that fits the current mode
        if ((Intrinsics.areEqual(url.getScheme(), "http") || Intrinsics.areEqual(url.getScheme(), "https")) && AppPreferencesState.isOwnHost(url.getHost())) {
            SharedPreferences sharedPreferences = AppPreferencesState.prefs;
            if (sharedPreferences == null) {
                Intrinsics.throwUninitializedPropertyAccessException("sp");
                throw null;
            }
            if (Intrinsics.areEqual(sharedPreferences.getString("mode", null), "tor") != Intrinsics.areEqual(url.getHost(), "hidden.example")) {
                String string = url.toString();
                Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
                view.loadUrl(AppPreferencesState.resolveUrl(string));
                return true;
            }
            return false;
        }
        // Any other link asks the user before leaving the app
        mainActivity.getClass();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
        dialogBuilder.setTitle(2131624013);
        SharedPreferences sharedPreferences2 = AppPreferencesState.prefs;
        if (sharedPreferences2 != null) {
            dialogBuilder.setMessage(Intrinsics.areEqual(sharedPreferences2.getString("mode", null), "tor") ? 2131624014 : 2131624012);
            dialogBuilder.setPositiveButton(2131624053, new DialogChoiceListener(mainActivity, 0, url));
            dialogBuilder.setNegativeButton(2131623979, null);
            dialogBuilder.show();
            // Returning true keeps the WebView from opening the link itself.
            return true;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sp");
        throw null;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Intrinsics.checkNotNullParameter(error, "error");
        // Failed subresources are ignored; only a main-frame failure updates the error panel.
        if (req.isForMainFrame()) {
            this.activity.updateErrorPanel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(req, "req");
        Uri url = req.getUrl();
        // Returning null lets non-HTTP schemes load without this filter.
        if (!Intrinsics.areEqual(url.getScheme(), "http") && !Intrinsics.areEqual(url.getScheme(), "https")) {
            return null;
        }
        SharedPreferences sharedPreferences = AppPreferencesState.prefs;
        if (sharedPreferences == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sp");
            throw null;
        }
        // In tor mode only the onion host may load, otherwise only the clearnet hosts
        boolean allowed;
        if (Intrinsics.areEqual(sharedPreferences.getString("mode", null), "tor")) {
            // This is an exact, case-sensitive match, so in tor mode every other host is blocked,
            // third-party ones included.
            allowed = Intrinsics.areEqual(url.getHost(), "hidden.example");
        } else {
            String host = url.getHost();
            if (host != null) {
                String lowerHost = host.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
                // The final test excludes a host spelled exactly "hidden.example" from clearnet
                // mode.
                allowed = (lowerHost.equals("shop.example") || lowerHost.equals("www.shop.example")
                        || lowerHost.equals("hidden.example"))
                        && !Intrinsics.areEqual(url.getHost(), "hidden.example");
            } else {
                allowed = false;
            }
        }
        if (allowed) {
            return null;
        }
        // A blocked request gets an empty 403 body instead of reaching the network.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }
}
