/*
 * Runs one of two main-thread actions picked by an integer mode: modes 0 to 2 show the
 * download_failed string as a toast, and any other mode recreates the activity. FileDownloadTask
 * posts it with mode 0 when a download fails.
 */
package app.core;

import android.app.Activity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import site.bravotia.app.R;

public final class ActivityRestartRunnable implements Runnable {
    public final int mode;
    public final Activity activity;

    public ActivityRestartRunnable(
            final Activity activity,
            final int mode
    ) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;
        // Modes 0 and 2 use a long toast and mode 1 a short one; the text is the same for all
        // three.
        switch (this.mode) {
            case 0:
                Toast.makeText(
                        activity,
                        R.string.download_failed,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case 1:
                Toast.makeText(
                        activity,
                        R.string.download_failed,
                        Toast.LENGTH_SHORT
                ).show();
                break;
            case 2:
                Toast.makeText(
                        activity,
                        R.string.download_failed,
                        Toast.LENGTH_LONG
                ).show();
                break;
            default:
                // A finishing activity is left alone, since recreating it would relaunch a screen
                // that is already closing.
                if (!activity.isFinishing()) {
                    // On API 26-27 the activity is relaunched through the activity thread.
                    ActivityCompat.recreate(activity);
                }
                break;
        }
    }
}
