/*
 * Downloads one URL with the app's OkHttp client, saves it as a user-visible download, then
 * reports back on the main thread. invoke blocks on the network and on the copy, so the whole
 * download runs on the calling thread. Results go through MainHandler: on success a
 * DownloadSavedRunnable receives the file name, content URI and MIME type; on any exception an
 * ActivityRestartRunnable in mode 0 shows a long failure toast.
 */
package app.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FileDownloadTask implements Function0 {
    public final String url;
    public final String mimeType;
    public final String contentDisposition;
    public final Context context;
    public final Activity activity;

    public FileDownloadTask(
            final String url,
            final String mimeType,
            final String contentDisposition,
            final Context context,
            final Activity activity
    ) {
        this.url = url;
        this.mimeType = mimeType;
        this.contentDisposition = contentDisposition;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        final String downloadUrl = this.url;
        final Activity hostActivity = this.activity;
        final Handler handler = MainHandler.mainHandler;

        try {
            final OkHttpClient httpClient = AppPreferencesState.createHttpClient();
            try (Response response = httpClient.newCall(
                    AppPreferencesState.newRequest(downloadUrl).build()
            ).execute()) {
                final int code = response.code();
                // Any non-2xx status, such as 404, is thrown and ends in the failure toast.
                final boolean success = 200 <= code && code < 300;
                if (!success) {
                    throw new IllegalStateException("HTTP " + code);
                }

                String effectiveMime = this.mimeType;
                // The caller's MIME type wins, then the Content-Type header, then
                // application/octet-stream.
                if (effectiveMime == null || StringsKt.isBlank(effectiveMime)) {
                    effectiveMime = response.header("Content-Type");
                    if (effectiveMime == null) {
                        effectiveMime = "application/octet-stream";
                    }
                }
                // Parameters are cut off, so "text/html; charset=utf-8" becomes "text/html" before
                // guessFileName and MediaStore see it.
                final int mimePart = effectiveMime.indexOf(';');
                if (mimePart != -1) {
                    effectiveMime = effectiveMime.substring(0, mimePart);
                }
                final String mime = StringsKt.trim((CharSequence) effectiveMime).toString();

                final String explicitDisposition = this.contentDisposition;
                // The caller's disposition takes precedence over the response header;
                // guessFileName falls back to the URL and MIME type when neither gives a name.
                final String fileName = URLUtil.guessFileName(
                        downloadUrl,
                        explicitDisposition == null
                                ? response.header("Content-Disposition")
                                : explicitDisposition,
                        mime
                );

                final ResponseBody body = response.body();
                if (body == null) {
                    throw new IllegalStateException("empty");
                }

                final Context ctx = this.context;
                final Uri savedUri;

                // MediaStore Downloads and the is_pending column exist from API 29 on. The entry
                // is inserted as pending so other apps do not see it while bytes are written, and
                // setting is_pending to 0 publishes it only after the copy succeeds.
                if (Build.VERSION.SDK_INT >= 29) {
                    final ContentValues values = new ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", mime);
                    values.put("is_pending", 1);
                    final Uri uri = ctx.getContentResolver().insert(
                            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                            values
                    );
                    if (uri == null) {
                        throw new IllegalStateException("no place to save");
                    }
                    try (OutputStream stream = ctx.getContentResolver().openOutputStream(uri)) {
                        // Copies in 8192-byte chunks until the body's stream ends.
                        ByteStreamsKt.copyTo(body.byteStream(), stream, 8192);
                    } catch (Exception e) {
                        // A half-written pending entry is removed rather than left in Downloads.
                        ctx.getContentResolver().delete(uri, null, null);
                        throw e;
                    }
                    values.clear();
                    values.put("is_pending", 0);
                    ctx.getContentResolver().update(uri, values, null, null);
                    savedUri = uri;
                } else {
                    // Before API 29 the file goes into the app's own external Downloads folder, or
                    // into internal storage when that is unavailable. An existing file with the
                    // same name is overwritten.
                    final File externalDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    final File dir = externalDir == null ? ctx.getFilesDir() : externalDir;
                    final File file = new File(dir, fileName);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        ByteStreamsKt.copyTo(body.byteStream(), out, 8192);
                    }
                    // The file is exposed through FileProvider with the package name plus ".files"
                    // as authority. A provider with that authority must cover the chosen folder,
                    // or getUriForFile throws and the failure toast appears.
                    savedUri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", file);
                }

                handler.post(
                        new DownloadSavedRunnable(
                                hostActivity,
                                fileName,
                                savedUri,
                                mime
                        )
                );
            }
        } catch (final Exception exception) {
            // Any failure, including a null body or a failed insert, ends here, and no detail
            // about it is kept.
            handler.post(new ActivityRestartRunnable(hostActivity, 0));
        }
        return Unit.INSTANCE;
    }
}
