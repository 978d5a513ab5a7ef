/*
 * Main-thread step after an update check. It shows a dialog offering the download when the fetched
 * version data passes validation; otherwise it shows a no-update toast, unless the check was
 * silent. Nothing is shown if the activity is finishing.
 */
package app.core;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import site.bravotia.app.R;

public final class UpdateAvailableDialog implements Runnable {

    public final Activity activity;

    public final int versionCode;

    public final String apkUrl;

    public final String sha256;

    public final String versionName;

    /**
     * True for background checks, which stay quiet when there is nothing to offer.
     */
    public final boolean silent;

    public final String baseUrl;

    public UpdateAvailableDialog(Activity activity, int versionCode, String apkUrl, String sha256, String versionName, boolean silent, String baseUrl) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.versionName = versionName;
        this.silent = silent;
        this.baseUrl = baseUrl;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        // The result is dropped for an activity that is finishing.
        if (!activity.isFinishing()) {
            String sha256 = this.sha256;
            String apkUrl = this.apkUrl;
            String baseUrl = this.baseUrl;
            // Offer the update only for a newer version code, a relative APK path and a full SHA-256 hex digest.
            if (!(this.versionCode <= 6 || !apkUrl.startsWith("/") || sha256.length() != 64)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.update_title);
                String message = activity.getString(R.string.update_message, this.versionName);
                builder.setMessage(message);
                // The download button hands the base URL, APK path and expected digest to
                // UpdateConfirmListener; the later button only dismisses the dialog.
                builder.setPositiveButton(R.string.update_download, new UpdateConfirmListener(activity, baseUrl, apkUrl, sha256));
                builder.setNegativeButton(R.string.update_later, null);
                builder.show();
                return;
            } else if (!this.silent) {
                Toast.makeText(activity, R.string.update_none, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
