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

    public UpdateConfirmListener(Activity activity2, String str, String str2, String str3) {
        this.activity = activity2;
        this.baseUrl = str;
        this.apkPath = str2;
        this.sha256 = str3;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String url = this.baseUrl + this.apkPath;
        Activity activity2 = this.activity;
        Toast.makeText(activity2, R.string.download_started, 0).show();
        new Thread(new UpdateDownloadTask(activity2, url, this.sha256)::invoke).start();
    }
}
