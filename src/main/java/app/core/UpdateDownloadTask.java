package app.core;

import android.app.Activity;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import jobs.ApkCheckRunnable;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class UpdateDownloadTask implements Function0 {
    public final Activity activity;

    public final String url;

    public final String sha256;

    public UpdateDownloadTask(Activity activity2, String str, String str2) {
        this.activity = activity2;
        this.url = str;
        this.sha256 = str2;
    }

    @Override
    public final Object invoke() {
        Activity activity2 = this.activity;
        String str = this.url;
        String str2 = this.sha256;
        Handler handler = UpdateChecker.mainHandler;
        try {
            File file = new File(activity2.getCacheDir(), "updates");
            file.mkdirs();
            File file2 = new File(file, "Example-update.apk");
            Response response = AppPreferencesState.createHttpClient().newCall(AppPreferencesState.newRequest(str).build()).execute();
            try {
                int code = response.code();
                if (!(200 <= code && code < 300)) {
                    throw new IllegalStateException("HTTP " + code);
                }
                FileOutputStream fileOutputStream = new FileOutputStream(file2);
                try {
                    ResponseBody body = response.body();
                    ByteStreamsKt.copyTo(body.byteStream(), fileOutputStream, 8192);
                } catch (Throwable th3) {
                    try {
                        throw th3;
                    } catch (Throwable th4) {
                        CloseableKt.closeFinally(fileOutputStream, th3);
                        throw th4;
                    }
                }
                CloseableKt.closeFinally(fileOutputStream, null);
            } catch (Throwable th5) {
                try {
                    throw th5;
                } catch (Throwable th6) {
                    CloseableKt.closeFinally(response, th5);
                    throw th6;
                }
            }
            CloseableKt.closeFinally(response, null);
            MessageDigest instance = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(file2);
            try {
                byte[] bArr = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (read < 0) {
                        break;
                    }
                    instance.update(bArr, 0, read);
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    CloseableKt.closeFinally(fileInputStream, th);
                    throw th2;
                }
            }
            CloseableKt.closeFinally(fileInputStream, null);
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            sb.append("");
            int count = 0;
            for (byte b : digest) {
                if (++count > 1) {
                    sb.append("");
                }
                sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
            }
            sb.append("");
            String sb2 = sb.toString();
            handler.post(new ApkCheckRunnable(sb2, str2, file2, activity2, 2));
        } catch (Exception unused) {
            handler.post(new ActivityRestartRunnable(activity2, 2));
        }
        return Unit.INSTANCE;
    }
}
