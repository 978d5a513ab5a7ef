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

    public final boolean silent;

    public final String baseUrl;

    public UpdateAvailableDialog(Activity activity2, int i, String str, String str2, String str3, boolean z, String str4) {
        this.activity = activity2;
        this.versionCode = i;
        this.apkUrl = str;
        this.sha256 = str2;
        this.versionName = str3;
        this.silent = z;
        this.baseUrl = str4;
    }

    @Override
    public final void run() {
        Activity activity2 = this.activity;
        if (!activity2.isFinishing()) {
            String str2 = this.sha256;
            String str3 = this.apkUrl;
            String str4 = this.baseUrl;
            // Offer the update only for a newer version code, a relative APK path and a full SHA-256 hex digest.
            if (!(this.versionCode <= 6 || !str3.startsWith("/") || str2.length() != 64)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity2);
                builder.setTitle(R.string.update_title);
                String str = activity2.getString(R.string.update_message, this.versionName);
                builder.setMessage(str);
                builder.setPositiveButton(R.string.update_download, new UpdateConfirmListener(activity2, str4, str3, str2));
                builder.setNegativeButton(R.string.update_later, null);
                builder.show();
                return;
            } else if (!this.silent) {
                Toast.makeText(activity2, R.string.update_none, 0).show();
            }
        }
    }
}
