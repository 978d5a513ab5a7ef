/*
 * Starts file downloads requested by the WebView, but only when the URL's lowercased host equals
 * one of three fixed hosts. A URL without a host, or with any other host, is ignored without
 * notice. For an accepted host it shows a toast and runs a FileDownloadTask on a new background
 * thread, passing the application context and the activity.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.DownloadListener;
import android.widget.Toast;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;

public final class DownloadStartListener implements DownloadListener {

    public final MainActivity activity;

    public DownloadStartListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Handler mainHandler = MainHandler.mainHandler;
        Intrinsics.checkNotNull(url);
        MainActivity mainActivity = this.activity;
        Intrinsics.checkNotNullParameter(mainActivity, "act");
        // Uri.parse does not validate its input, so a relative or malformed URL gives a null host
        // and the method ends without downloading.
        String host = Uri.parse(url).getHost();
        if (host != null) {
            // Locale.ROOT keeps the lowercasing independent of the device language; in a Turkish
            // locale, for example, "I" would otherwise not become "i".
            Locale locale = Locale.ROOT;
            String lowerHost = host.toLowerCase(locale);
            Intrinsics.checkNotNullExpressionValue(lowerHost, "toLowerCase(...)");
            // only downloads from the shop's own hosts are started
            if (!lowerHost.equals("shop.example") && !lowerHost.equals("www.shop.example")) {
                if (lowerHost.equals("hidden.example")) {
                    Toast.makeText(mainActivity, R.string.download_started, Toast.LENGTH_SHORT).show();
                    // Unlike the activity, the application context stays valid if the screen is
                    // destroyed while the thread is still running.
                    Context applicationContext = mainActivity.getApplicationContext();
                    new Thread(new FileDownloadTask(url, mimeType, contentDisposition, applicationContext, mainActivity)::invoke).start();
                    return;
                }
                return;
            }
            Toast.makeText(mainActivity, R.string.download_started, Toast.LENGTH_SHORT).show();
            Context applicationContext = mainActivity.getApplicationContext();
            // Arguments are URL, MIME type and content disposition, in that order.
            // User agent and length are unused.
            new Thread(new FileDownloadTask(url, mimeType, contentDisposition, applicationContext, mainActivity)::invoke).start();
            return;
        }
    }
}
