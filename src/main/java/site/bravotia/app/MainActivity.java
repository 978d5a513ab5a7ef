/*
 * Hosts the app's main WebView and decides what it opens. onCreate first sends the user to
 * WelcomeActivity when no "mode" preference is stored, or to ConnectActivity when the mode is
 * "tor" and Tor is not ready. Otherwise it restricts the WebView, blocks WebRTC globals, exposes a
 * message bridge to two origins, and picks a start URL from the intent data, a "path" extra or the
 * marketplace page. The URL goes into pendingUrl before applyProxySettings runs, and its outcome
 * is passed to a SettingsCallback. Helper clients and callbacks built with this activity share its
 * public fields.
 */
package site.bravotia.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import app.core.TorStateListener;
import app.core.ActivityHost;
import app.core.DownloadStartListener;
import app.core.NavClickListener;
import app.core.ResultSetterRunnable;
import app.core.SettingsCallback;
import app.core.TorManager;
import app.core.UpdateChecker;
import app.core.WebResultCallback;
import app.core.WebBackCallback;
import app.core.ChromeClient;
import app.core.WebClient;
import app.core.AppPreferencesState;

/**
 * Wrapper Tor-focused.
 * - Applica il proxy SOCKS5 di Tor alla WebView solo quando Tor e' pronto.
 * - Sicurezza, lifecycle, notifiche.
 */
public final class MainActivity extends ActivityHost {

    /**
     * These two bases are the only entries put in allowedOrigins for the message bridge, and the
     * one matching the current mode prefixes every URL built from a "path" extra.
     */
    private static final String HOME       = "https://shop.example";
    private static final String HOME_ONION = "http://hidden.example";

    /**
     * The fields below are public so the listener and client objects constructed with this
     * activity can read and update them.
     */
    public WebView web;

    public ProgressBar progressBar;

    public LinearLayout errorPanel;

    // Stato del file chooser della WebView
    public ValueCallback<Uri[]> fileChooserCallback;

    public Uri uploadUri;

    /**
     * onNewIntent reads this flag: while it is true a new URL loads at once, otherwise it is
     * parked in pendingUrl and the proxy is reapplied.
     */
    public boolean webReady;

    /**
     * Assigned in onCreate and in onNewIntent (when webReady is false), each time directly before
     * applyProxySettings is called.
     */
    public String pendingUrl;

    public File photoFile;

    public PermissionRequest pendingPermissionRequest;

    public boolean pendingAudioPermission;

    /**
     * Kept in a final field so onDestroy removes the same instance that onCreate added to
     * TorManager.listeners.
     */
    public final TorStateListener stateListener = new TorStateListener(this, 1);

    // File chooser launcher
    public final ActivityResultLauncher<Intent> fileChooserLauncher =

        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new WebResultCallback(this, 1));

    // Permission launchers
    public final ActivityResultLauncher<String> notificationPermissionLauncher =

        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {

            // Nessuna azione sul risultato
        });

    public final ActivityResultLauncher<String> audioPermissionLauncher =

        registerForActivityResult(new ActivityResultContracts.RequestPermission(), new WebResultCallback(this, 2));

    // ─── onCreate ────────────────────────────────────────

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no stored mode the activity finishes before setContentView, so web stays null;
        // onPause and onResume guard against that.
        if (AppPreferencesState.prefs.getString("mode", null) == null) {

            startActivity(new Intent(this, WelcomeActivity.class));

            finish();

            return;

        }

        // Modalita' Tor senza Tor pronto: prima la schermata di connessione
        if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady()) {

            // The incoming data URI and "path" extra are copied onto the new intent so a deep link
            // survives this activity finishing.
            Intent intent = new Intent(this, ConnectActivity.class);

            Intent current = getIntent();

            if (current != null) {

                Uri data = current.getData();

                if (data != null) intent.setData(data);

                // A notification's "path" extra goes along too.
                intent.putExtra("path", current.getStringExtra("path"));

            }

            startActivity(intent);

            finish();

            return;

        }

        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);

        progressBar = findViewById(R.id.load_bar);

        errorPanel = findViewById(R.id.error_panel);

        ((Button) findViewById(R.id.btn_retry)).setOnClickListener(new NavClickListener(this, 0));

        // JavaScript and DOM storage stay on for the site. File and content access, geolocation,
        // extra windows and script-opened windows are off, and an https page may never load http
        // subresources.
        WebSettings settings = web.getSettings();

        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);

        settings.setAllowFileAccess(false);

        settings.setAllowContentAccess(false);

        settings.setGeolocationEnabled(false);

        settings.setMediaPlaybackRequiresUserGesture(true);

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setSupportMultipleWindows(false);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        String userAgent = settings.getUserAgentString();

        // The stock agent is kept and the app's version token is appended, plus a Tor marker only
        // when the mode is "tor".
        settings.setUserAgentString(userAgent + " MarketApp/1.0.5"
                + ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) ? " (Tor)" : ""));

        // Safe Browsing is only switched through the compat API on WebView builds that report the
        // feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {

            WebSettingsCompat.setSafeBrowsingEnabled(web.getSettings(), false);

        }

        CookieManager.getInstance().setAcceptCookie(true);

        // First-party cookies are accepted globally, but third-party cookies are refused for this
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        // Origini autorizzate a usare il bridge JavaScript
        Set<String> allowedOrigins = new LinkedHashSet<>();

        allowedOrigins.add(HOME);

        allowedOrigins.add(HOME_ONION);

        // The script is registered for the "*" origin rule, so it runs before page scripts on
        // every page; WebView builds without this feature get no such script.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {

            // Rende indisponibili le API WebRTC in tutte le pagine
            WebViewCompat.addDocumentStartJavaScript(web,
                    "try{['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel'].forEach(function(k){try{Object.defineProperty(window,k,{value:undefined,writable:false,configurable:false})}catch(e){window[k]=undefined}});}catch(e){}",
                    Collections.singleton("*"));

        }

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {

            // Only pages whose origin matches an entry in allowedOrigins can post to this
            // listener; without the feature no bridge is installed at all.
            WebViewCompat.addWebMessageListener(web, "LadaApp", allowedOrigins, new WebResultCallback(this, 0));

        }

        web.setWebViewClient(new WebClient(this));

        web.setWebChromeClient(new ChromeClient(this));

        web.setDownloadListener(new DownloadStartListener(this));

        getOnBackPressedDispatcher().addCallback(this, new WebBackCallback(this));

        TorManager.listeners.add(stateListener);

        String url = null;

        Intent intent = getIntent();

        if (intent != null) {

            Uri data = intent.getData();

            // If resolveUrl returns null, the fallback below chooses the URL instead.
            if (data != null) url = AppPreferencesState.resolveUrl(data.toString());

        }

        if (url == null) {

            // Example: in Tor mode a "path" extra of "/orders/5" gives HOME_ONION + "/orders/5".
            // With no extra, or an extra such as "orders" that lacks the leading slash, the result
            // is HOME_ONION + "/marketplace".
            String base = "tor".equals(AppPreferencesState.prefs.getString("mode", null)) ? HOME_ONION : HOME;

            url = base + "/marketplace";

            // A notification's "path" extra is taken the way onNewIntent takes it.
            String path = intent != null ? intent.getStringExtra("path") : null;
            if (path != null && path.startsWith("/")) url = base + path;

        }

        pendingUrl = url;

        applyProxySettings();

        // Asked only on API 33 and later, only while notifications are enabled in the app and not
        // yet granted. The launcher ignores the answer.
        if (AppPreferencesState.isNotifyEnabled() && Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {

            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

        }

        UpdateChecker.checkForUpdate(this, true);

    }

    // ─── Lifecycle ──────────────────────────────────────

    @Override
    public final void onDestroy() {
        // Drops the reference TorManager holds to this activity.
        TorManager.listeners.remove(stateListener);
        super.onDestroy();
    }

    // ─── onNewIntent ────────────────────────────────────

    @Override
    public final void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        String url = null;

        Uri data = intent.getData();

        if (data != null) {
            url = AppPreferencesState.resolveUrl(data.toString());
        }
        if (url == null) {
            String path = intent.getStringExtra("path");
            // Example: "/cart" becomes base + "/cart", while "cart" is dropped and, with no data
            // URI either, nothing is loaded.
            String base = "tor".equals(AppPreferencesState.prefs.getString("mode", null)) ? HOME_ONION : HOME;

            // Only a path on the home host: anything else after the host could name another host.
            if (path != null && path.startsWith("/")) url = base + path;
        }
        if (url != null) {
            // Once the page is ready the URL loads directly. Before that it replaces pendingUrl,
            // and the proxy step runs again.
            if (webReady) web.loadUrl(url);

            else {

                pendingUrl = url;

                applyProxySettings();

            }
        }
    }

    // ─── Pause / Resume ─────────────────────────────────

    @Override
    public final void onPause() {

        // web is null when onCreate left early for another screen.
        if (web != null) web.onPause();

        // Persists the cookie store so session cookies are not lost if the process is killed while
        // paused.
        CookieManager.getInstance().flush();

        super.onPause();

    }

    @Override
    public final void onResume() {

        super.onResume();

        // The flag is consumed once per resume. The toast appears only if the microphone
        // permission is granted by the time the user comes back.
        if (pendingAudioPermission) {

            pendingAudioPermission = false;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED)

                Toast.makeText(this, R.string.permission_mic_request, Toast.LENGTH_LONG).show();

        }

        if (web != null) web.onResume();

        AppPreferencesState.updateLiveService(this);

        // Battery exemption is requested on every resume while instant notifications are enabled.
        if (AppPreferencesState.isInstantEnabled())

            AppPreferencesState.requestBatteryExemption(this, false);

    }

    // ─── Proxy settings ─────────────────────────────────
    /**
     * In modalita' Tor applica il proxy SOCKS5 alla WebView tramite ProxyController;
     * in modalita' diretta rimuove l'override. L'esito arriva al callback.
     */

    public final void applyProxySettings() {

        // The callback always receives one Boolean: false when Tor is not ready or proxy override
        // is unsupported in Tor mode, true in direct mode without override support, otherwise
        // whatever the ResultSetterRunnable reports.
        SettingsCallback onProxySet = new SettingsCallback(0, this);

        boolean tor = "tor".equals(AppPreferencesState.prefs.getString("mode", null));

        Executor executor = AppPreferencesState.mainExecutor;

        if (tor) {

            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) && TorManager.isReady()) {

                String socks = "socks5://127.0.0.1:" + TorManager.socksPort;

                ProxyConfig config = new ProxyConfig.Builder().addProxyRule(socks).build();

                // The completion runnable runs on AppPreferencesState.mainExecutor after the
                // override is applied.
                ProxyController.getInstance().setProxyOverride(config, executor, new ResultSetterRunnable(onProxySet, 0));

            } else {

                // Tor non pronto o proxy non supportato: il callback riceve false
                onProxySet.invoke(Boolean.FALSE);

            }

        } else if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {

            // Direct mode removes any override left from an earlier Tor session, so traffic no
            // longer goes through the local proxy.
            ProxyController.getInstance().clearProxyOverride(executor, new ResultSetterRunnable(onProxySet, 1));

        } else {

            // With no override support there is nothing to clear, so direct mode reports success
            // right away.
            onProxySet.invoke(Boolean.TRUE);

        }

    }

    public final void updateErrorPanel() {

        // True only in Tor mode while Tor is not ready. In that case the panel explains that Tor
        // is still connecting and relabels the retry button.
        boolean connecting = "tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady();

        TextView tvErrMsg = findViewById(R.id.tv_error_msg);

        tvErrMsg.setText(connecting ? R.string.tor_error_connecting : R.string.network_error);

        Button btnRetry = findViewById(R.id.btn_retry);

        // Only the label changes here; the click handler stays the NavClickListener set in
        // onCreate.
        btnRetry.setText(connecting ? R.string.action_settings : R.string.btn_retry);

        errorPanel.setVisibility(View.VISIBLE);

    }

}
