package app.core;

import android.app.Activity;
import android.os.Handler;

import java.util.Locale;

import org.json.JSONObject;

import call.HttpCall;
import core.NoResult;
import functions.ResultProvider;
import http.HttpBody;
import http.HttpResponse;
import io.CloseHelper;

public final class UpdateCheckTask implements ResultProvider {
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
            HttpResponse response = new HttpCall(AppSettings.createHttpClient(), AppSettings.newRequest(str.concat("/app/version.json")).build()).execute();
            JSONObject jSONObject;
            try {
                HttpBody body = response.body;
                jSONObject = new JSONObject(body != null ? body.text() : "{}");
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseHelper.closeWithCause(response, th);
                    throw th2;
                }
            }
            CloseHelper.closeWithCause(response, null);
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
        return NoResult.VALUE;
    }
}
