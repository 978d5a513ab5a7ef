package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import site.bravotia.app.R;

/**
 * Main-thread step after a download: names the saved file and opens it where an app can view it.
 */
public final class DownloadSavedRunnable implements Runnable {
    public final Activity activity;
    public final String fileName;
    public final Uri uri;
    public final String mime;

    public DownloadSavedRunnable(Activity activity, String fileName, Uri uri, String mime) {
        this.activity = activity;
        this.fileName = fileName;
        this.uri = uri;
        this.mime = mime;
    }

    @Override
    public void run() {
        Toast.makeText(activity, activity.getString(R.string.download_saved, fileName), Toast.LENGTH_LONG).show();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            // No app can view this type; the file stays in Downloads.
        }
    }
}
