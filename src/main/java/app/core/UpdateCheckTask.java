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

    public UpdateCheckTask(String str, boolean z, Activity activity2) {
        this.baseUrl = str;
        this.silent = z;
        this.activity = activity2;
    }

    @Override
    public final Object invoke() {
        String str = this.baseUrl;
        boolean z = this.silent;
        Activity activity2 = this.activity;
        Handler handler = UpdateChecker.mainHandler;
        try {
            Response response = AppPreferencesState.createHttpClient().newCall(AppPreferencesState.newRequest(str.concat("/app/version.json")).build()).execute();
            JSONObject jSONObject;
            try {
                ResponseBody body = response.body();
                jSONObject = new JSONObject(body != null ? body.string() : "{}");
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(response, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(response, null);
            int optInt = jSONObject.optInt("version_code", 0);
            String optString = jSONObject.optString("version_name");
            String optString2 = jSONObject.optString("apk");
            String optString3 = jSONObject.optString("sha256");
            Locale locale = Locale.ROOT;
            String lowerCase = optString3.toLowerCase(locale);
            handler.post(new UpdateAvailableDialog(activity2, optInt, optString2, lowerCase, optString, z, str));
        } catch (Exception unused) {
            if (!z) {
                handler.post(new ActivityRestartRunnable(activity2, 1));
            }
        }
        return Unit.INSTANCE;
    }
}
