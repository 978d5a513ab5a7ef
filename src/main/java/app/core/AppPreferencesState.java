package app.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONObject;

import site.bravotia.app.LiveService;
import site.bravotia.app.MainActivity;
import site.bravotia.app.PulseWorker;
import site.bravotia.app.R;

/**
 * Shared settings, network helpers and background scheduling.
 */
public abstract class AppPreferencesState {

    /** Shared preferences instance for storing and retrieving application settings. */
    public static SharedPreferences prefs;
    /** Shared lock object. */
    public static final Object lock = new Object();
    /** Set to true if the application is currently in a locked state. */
    public static volatile boolean locked = false;

    /**
     * Runs tasks on the main thread.
     */
    public static final Executor mainExecutor = MainHandler.mainHandler::post;
    /** When the last started activity stopped (elapsedRealtime), for the auto-lock. */
    public static long backgroundSince = 0;
    /** Activities started and not yet stopped. Notifications are only posted while this is zero or less. */
    public static volatile int startedActivities = 0;

    /**
     * Asks the user to exempt the app from battery optimizations, unless it already is
     * or the user was already asked and the request is not forced.
     *
     * @param act The activity that shows the dialog.
     * @param force Whether to ask again even if asked before.
     */
    public static void requestBatteryExemption(final Activity act, boolean force) {
        // Every method in this class reads prefs, so prefs must be assigned before any of them
        // runs.
        PowerManager pm = act.getSystemService(PowerManager.class);
        if (pm == null) return;
        if (pm.isIgnoringBatteryOptimizations(act.getPackageName())) return;
        if (!force && prefs.getBoolean("asked_battery", false)) return;
        // The flag is saved before the finishing check, so a dialog skipped for a finishing
        // activity still counts as asked unless the request is forced.
        prefs.edit().putBoolean("asked_battery", true).apply();
        if (act.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.battery_dialog_title);
        builder.setMessage(R.string.battery_dialog_message);
        builder.setPositiveButton(R.string.battery_dialog_allow, new DialogActionListener(act, 0));
        builder.setNegativeButton(R.string.battery_dialog_later, null);
        builder.show();
    }

    /**
     * Retrieves the base URL endpoint based on the user's selected application network mode.
     * 
     * @return The base URL for the current mode.
     */
    public static String getBaseUrl() {
        // Any mode other than "tor", including no mode at all, selects the clearnet address.
        if ("tor".equals(prefs.getString("mode", null))) {
            return "http://hidden.example";
        } else {
            return "https://shop.example";
        }
    }

    /**
     * Polls the pulse endpoint and posts a notification for new chats or notifications.
     * 
     * @param ctx The application context.
     * @return {@code true} if a successful response was processed; {@code false} otherwise.
     */
    public static boolean checkPulse(Context ctx) {
        if (prefs.getBoolean("notify", true) && prefs.getString("mode", null) != null) {
            // In Tor mode, createHttpClient would throw until Tor is ready, so polling stops here
            // with false.
            if ("tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady()) return false;
            String baseUrl = getBaseUrl();
            String cookie = null;
            try { cookie = CookieManager.getInstance().getCookie(baseUrl); } catch (Exception e) {}
            // Without a cookie for the base URL, no request is made.
            if (cookie == null || cookie.length() == 0) return false;
            JSONObject json;
            try {
                OkHttpClient client = createHttpClient();
                Request.Builder request = newRequest(baseUrl + "/app/api/pulse");
                request.header("Accept", "application/json");
                Response resp = client.newCall(request.build()).execute();
                try {
                    int code = resp.code();
                    // Returning inside the try still runs the finally block, so the response is
                    // closed on every path.
                    if (!(200 <= code && code < 300)) return false;
                    ResponseBody body = resp.body();
                    // A missing body parses as an empty object, so every count falls back to 0.
                    json = new JSONObject(body != null ? body.string() : "{}");
                } finally {
                    CloseableKt.closeFinally(resp, null);
                }
            } catch (Exception e) {
                return false;
            }
            int n = json.optInt("n", 0);
            int chats = json.has("chats") ? json.optInt("chats", 0) : 0;
            // When "notes" is absent, "n" stands in for it; a missing "chats" means 0.
            int notes = json.has("notes") ? json.optInt("notes", 0) : n;
            int lastChats = prefs.getInt("last_chats", 0), lastNotes = prefs.getInt("last_notes", 0);
            // Only a rise over the stored counts notifies. For example, last_chats 2 and chats 3
            // gives a chat notification; a chat rise outranks a notes rise for the title and
            // target path.
            if (startedActivities <= 0 && (chats > lastChats || notes > lastNotes)) {
                boolean isChat = chats > lastChats;
                Intent i = new Intent(ctx, MainActivity.class)
                        .putExtra("path", isChat ? "/chats" : "/account/notifications")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pi = PendingIntent.getActivity(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                String title = ctx.getString(isChat ? R.string.notif_chats_title : R.string.notif_notes_title);
                String text = isChat
                        ? (chats == 1 ? ctx.getString(R.string.notif_chats_one) : ctx.getString(R.string.notif_chats_many, chats))
                        : (notes == 1 ? ctx.getString(R.string.notif_notes_one) : ctx.getString(R.string.notif_notes_many, notes));
                NotificationCompat.Builder notif = new NotificationCompat.Builder(ctx, "messages");
                notif.setSmallIcon(R.drawable.ic_notification);
                notif.setContentTitle(title);
                notif.setContentText(text);
                notif.setCategory(isChat ? "msg" : "social");
                notif.setPriority(NotificationCompat.PRIORITY_HIGH);
                notif.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                notif.setContentIntent(pi);
                notif.setAutoCancel(true);
                // Posting may be refused by the platform; the counters below are still stored.
                try { NotificationManagerCompat.from(ctx).notify(1, notif.build()); } catch (SecurityException e) {}
            }
            // Counters are also stored when they drop or when the notification was suppressed, so
            // only a later rise above the new value notifies again.
            if (chats != lastChats) prefs.edit().putInt("last_chats", chats).apply();
            if (notes != lastNotes) prefs.edit().putInt("last_notes", notes).apply();
            prefs.edit().putInt("last_notified", n).apply();
            // True means the response was processed, whether or not a notification was posted.
            return true;
        }
        return false;
    }

    /**
     * Builds an HTTP client; in Tor mode it goes through the local SOCKS proxy.
     * 
     * @return The configured client.
     */
    public static OkHttpClient createHttpClient() {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        TimeUnit tu = TimeUnit.SECONDS;
        b.connectTimeout(60L, tu);
        b.readTimeout(120L, tu);
        b.followRedirects(true);
        if ("tor".equals(prefs.getString("mode", null))) {
            // Callers must check TorManager.isReady() first or handle this exception.
            if (!TorManager.isReady()) throw new IllegalStateException("Tor is not connected");
            // The proxy uses the SOCKS port TorManager holds at the moment the client is built.
            b.proxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", TorManager.socksPort)));
            b.dns(hostname -> { throw new UnknownHostException("names are resolved by the proxy: " + hostname); });
        }
        return new OkHttpClient(b);
    }

    /**
     * Checks if a security PIN hash has been configured in the shared preferences.
     * 
     * @return {@code true} if the condition is met; {@code false} otherwise.
     */
    public static boolean hasPin() {
        String h = prefs.getString("pin_hash", null);
        // A null hash and an empty hash both mean no PIN.
        return !(h == null || h.length() == 0);
    }

    /**
     * Checks whether notifications are enabled in the settings.
     * 
     * @return {@code true} if the condition is met; {@code false} otherwise.
     */
    public static boolean isNotifyEnabled() {
        return prefs.getBoolean("notify", true);
    }

    /**
     * Determines whether the given URL host matches the application's trusted official domain or onion address.
     * 
     * @param host The host name to check.
     * @return {@code true} if the condition is met; {@code false} otherwise.
     */
    public static boolean isOwnHost(String host) {
        if (host == null) return false;
        // Locale.ROOT keeps the lowercasing independent of the device locale. Only exact host
        // names match, so other subdomains are rejected.
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("shop.example") || host.equals("www.shop.example")
                || host.equals("hidden.example");
    }

    /**
     * Creates a request builder for the URL with the app's User-Agent and any stored cookies.
     * 
     * @param url The request URL.
     * @return The request builder.
     */
    public static Request.Builder newRequest(String url) {
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.header("User-Agent", "MarketApp/1.0.5");
        String cookie = CookieManager.getInstance().getCookie(url);
        // The Cookie header is added only when CookieManager has a non-empty cookie for this URL.
        if (cookie != null && cookie.length() != 0) {
            request.header("Cookie", cookie);
        }
        return request;
    }

    /**
     * Schedules the periodic pulse work, or cancels it when notifications are off.
     *
     * @param ctx The application context.
     */
    public static void schedulePulse(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        if (!prefs.getBoolean("notify", true)) {
            // Turning notifications off cancels the unique work named "pulse" and schedules
            // nothing.
            wm.cancelUniqueWork("pulse");
            return;
        }
        TimeUnit tu = TimeUnit.MINUTES;
        // 15-minute repeat interval with the flex equal to it, clamped to the allowed minimums.
        long interval = tu.toMillis(15L);
        // With 15 minutes, interval is 900000 ms, exactly the minimum, so period and flex both
        // stay 900000.
        long period = interval < 900000L ? 900000L : interval;
        long flex = interval < 900000L ? 900000L : interval;
        long maxFlex = period;
        // Flex is kept within 300000..period; here it ends equal to the period.
        if (flex < 300000L) {
            flex = 300000L;
        } else if (flex > maxFlex) {
            flex = maxFlex;
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The work is enqueued under the unique name "pulse", the same name the cancel above
        // targets.
        wm.enqueueUniquePeriodicWork("pulse", ExistingPeriodicWorkPolicy.KEEP, new PeriodicWorkRequest.Builder(PulseWorker.class,
                period, TimeUnit.MILLISECONDS, flex, TimeUnit.MILLISECONDS).setConstraints(constraints).build());
    }

    /**
     * Evaluates whether the instant message push notification service is enabled within user settings.
     * 
     * @return {@code true} if the condition is met; {@code false} otherwise.
     */
    public static boolean isInstantEnabled() {
        return prefs.getBoolean("notify", true) && prefs.getBoolean("instant", true)
                && prefs.getString("mode", null) != null;
    }

    /**
     * Starts or stops the live service to match the instant notification setting.
     * 
     * @param ctx The context to start the service from.
     */
    public static void updateLiveService(Context ctx) {
        // The application context keeps the service intent from referencing the calling activity.
        Context app = ctx.getApplicationContext();
        Intent i = new Intent(app, LiveService.class);
        if (isInstantEnabled()) {
            // LiveService.running prevents a second start while the service runs.
            if (LiveService.running) return;
            try {
                // Start failures are ignored; the service simply stays stopped.
                ContextCompat.startForegroundService(app, i);
            } catch (Exception e) {
            }
            return;
        }
        if (LiveService.running) {
            app.stopService(i);
        }
    }

    /**
     * Maps a URL of one of the app's own hosts onto the base URL of the current mode;
     * any other URL maps to the root of the base URL.
     * 
     * @param url The URL to map.
     * @return The mapped URL.
     */
    public static String resolveUrl(String url) {
        Uri u = Uri.parse(url);
        // Any foreign host, or a URL without a host, maps to the site root.
        if (!isOwnHost(u.getHost())) return (getBaseUrl() + "/");
        String path = u.getEncodedPath();
        String query = u.getEncodedQuery();
        return getBaseUrl() + (path != null ? path : "/") + (query != null ? ("?" + query) : "");
    }

    /**
     * Stores the failed attempt count.
     *
     * @param v The new count.
     */
    public static void setFailCount(int v) {
        prefs.edit().putInt("failed", v).apply();
    }
    /**
     * Stores the time until which the app stays locked.
     *
     * @param v The lock end time.
     */
    public static void setLockUntil(long v) {
        prefs.edit().putLong("locked_until", v).apply();
    }
    /**
     * Stores the PIN hash.
     *
     * @param v The PIN hash.
     */
    public static void setPinHash(String v) {
        prefs.edit().putString("pin_hash", v).apply();
    }
    /**
     * Stores the PIN salt.
     *
     * @param v The PIN salt.
     */
    public static void setPinSalt(String v) {
        prefs.edit().putString("pin_salt", v).apply();
    }
}
