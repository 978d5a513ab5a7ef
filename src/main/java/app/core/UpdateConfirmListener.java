/*
 * Dialog button handler that joins the base URL and the APK path into the download URL, tells the
 * user the download has started, and runs UpdateDownloadTask on a new thread with the expected
 * digest.
 */
package app.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;
import site.bravotia.app.R;

public final class UpdateConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public final String baseUrl;

    public final String apkPath;

    public final String sha256;

    public UpdateConfirmListener(Activity activity, String baseUrl, String apkPath, String sha256) {
        this.activity = activity;
        this.baseUrl = baseUrl;
        this.apkPath = apkPath;
        this.sha256 = sha256;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String url = this.baseUrl + this.apkPath;
        Activity activity = this.activity;
        Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show();
        new Thread(new UpdateDownloadTask(activity, url, this.sha256)::invoke).start();
    }
}
