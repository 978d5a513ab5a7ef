/*
 * A one-argument callback whose behavior depends on kind, with value cast to fit. Kind 0 receives
 * MainActivity's WebView readiness flag: when ready, it hides the error panel and loads any
 * pendingUrl; when not ready, it refreshes the error panel. Kind 1 shows a toast on the settings
 * screen when a Tor connection succeeds. Any other kind turns its argument into text.
 */
package app.core;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;

public final class SettingsCallback implements Function1 {

    public final int kind;

    public final Object value;

    public SettingsCallback(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke(Object result) {
        // Kinds 0 and 1 return Unit, which Kotlin expects from a callback that has no result.
        Unit unit = Unit.INSTANCE;
        Object target = this.value;
        switch (this.kind) {
            case 0:
                boolean ready = ((Boolean) result).booleanValue();
                MainActivity mainActivity = (MainActivity) target;
                // webReady is stored before either branch runs, so later code sees the latest
                // state.
                mainActivity.webReady = ready;
                if (!ready) {
                    mainActivity.updateErrorPanel();
                } else {
                    View view = mainActivity.errorPanel;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorPanel");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    String url = mainActivity.pendingUrl;
                    if (url != null) {
                        WebView webView = mainActivity.web;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("web");
                            throw null;
                        }
                        webView.loadUrl(url);
                    }
                    // pendingUrl is cleared whether or not a load happened, so each pending URL is
                    // loaded at most once.
                    mainActivity.pendingUrl = null;
                }
                return unit;
            case 1:
                boolean connected = ((Boolean) result).booleanValue();
                // A false result shows nothing.
                if (connected) {
                    Toast.makeText((SettingsActivity) target, R.string.tor_connected, Toast.LENGTH_LONG).show();
                }
                return unit;
            default:
                // An element that is the held object itself prints as the placeholder instead of
                // recursing into its own string form.
                return result == target ? "(this Collection)" : String.valueOf(result);
        }
    }
}
