/*
 * Background job that downloads the update APK into the cache, hashes it with SHA-256, and posts
 * the lowercase hex digest, the expected digest and the file to ApkCheckRunnable on the main
 * thread. Any failure while downloading or hashing posts ActivityRestartRunnable with code 2
 * instead. The file is fully written and closed before hashing, so the digest covers exactly the
 * bytes on disk.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;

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

    public UpdateDownloadTask(Activity activity, String url, String sha256) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        String url = this.url;
        String sha256 = this.sha256;
        Handler handler = UpdateChecker.mainHandler;
        try {
            File dir = new File(activity.getCacheDir(), "updates");
            dir.mkdirs();
            // A fixed name, so each download overwrites the previous one in the same cache folder.
            File apkFile = new File(dir, "Example-update.apk");
            Response response = AppPreferencesState.createHttpClient().newCall(AppPreferencesState.newRequest(url).build()).execute();
            try {
                int code = response.code();
                // A response outside 200–299 throws before any file is opened, closing the
                // response and taking the failure path.
                if (!(200 <= code && code < 300)) {
                    throw new IllegalStateException("HTTP " + code);
                }
                FileOutputStream fileOutputStream = new FileOutputStream(apkFile);
                try {
                    ResponseBody body = response.body();
                    // Streams the body to disk in 8 KiB chunks instead of holding it in memory.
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
                    // Closes the response and keeps the first error as the one rethrown.
                    CloseableKt.closeFinally(response, th5);
                    throw th6;
                }
            }
            CloseableKt.closeFinally(response, null);
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            FileInputStream fileInputStream = new FileInputStream(apkFile);
            try {
                // Reads 64 KiB blocks until read returns -1; only the bytes actually read in each
                // block feed the digest.
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = fileInputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    digester.update(buffer, 0, read);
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
            byte[] digest = digester.digest();
            StringBuilder sb = new StringBuilder();
            sb.append("");
            int count = 0;
            for (byte b : digest) {
                if (++count > 1) {
                    sb.append("");
                }
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives the
                // 64-character form the dialog required; for example, byte -1 formats as "ff" and
                // byte 10 as "0a".
                sb.append(String.format("%02x", b));
            }
            sb.append("");
            String actualSha256 = sb.toString();
            handler.post(new ApkCheckRunnable(actualSha256, sha256, apkFile, activity, 2));
        } catch (Exception e) {
            handler.post(new ActivityRestartRunnable(activity, 2));
        }
        return Unit.INSTANCE;
    }
}
