/*
 * Background job that fetches version.json from the chosen base URL with the app's HTTP client and
 * parses it, then posts the result to the main thread as an UpdateAvailableDialog. Fields missing
 * from the JSON fall back to 0 or an empty string, which the dialog's checks reject. A network or
 * parse failure posts ActivityRestartRunnable with code 1, and only for checks that are not
 * silent, so background checks fail quietly.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;

import java.util.Locale;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UpdateCheckTask implements Function0 {
    public final String baseUrl;

    public final boolean silent;

    public final Activity activity;

    public UpdateCheckTask(String baseUrl, boolean silent, Activity activity) {
        this.baseUrl = baseUrl;
        this.silent = silent;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        String baseUrl = this.baseUrl;
        boolean silent = this.silent;
        Activity activity = this.activity;
        Handler handler = UpdateChecker.mainHandler;
        try {
            // A blocking execute, so this must run off the main thread; UpdateChecker starts a new
            // thread for it.
            Response response = AppPreferencesState.createHttpClient().newCall(AppPreferencesState.newRequest(baseUrl.concat("/app/version.json")).build()).execute();
            JSONObject json;
            try {
                ResponseBody body = response.body();
                // An absent body parses as an empty object, so every field takes its default.
                json = new JSONObject(body != null ? body.string() : "{}");
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    // Closes the response and keeps the original error as the one rethrown.
                    CloseableKt.closeFinally(response, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(response, null);
            int versionCode = json.optInt("version_code", 0);
            String versionName = json.optString("version_name");
            String apkUrl = json.optString("apk");
            String sha256 = json.optString("sha256");
            Locale locale = Locale.ROOT;
            // Lowercasing with Locale.ROOT makes the digest comparable with the lowercase hex
            // computed after the download, whatever the device language.
            String sha256Lower = sha256.toLowerCase(locale);
            handler.post(new UpdateAvailableDialog(activity, versionCode, apkUrl, sha256Lower, versionName, silent, baseUrl));
        } catch (Exception e) {
            if (!silent) {
                handler.post(new ActivityRestartRunnable(activity, 1));
            }
        }
        return Unit.INSTANCE;
    }
}
