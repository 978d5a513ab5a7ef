package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * Modes 0 to 2 show the same string as a toast, with mode 1 short and the others long. Any other
 * mode recreates the activity.
 */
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
        switch (this.mode) {
            case 0:
                Toast.makeText(
                        activity,
                        2131623993,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case 1:
                Toast.makeText(
                        activity,
                        2131623993,
                        Toast.LENGTH_SHORT
                ).show();
                break;
            case 2:
                Toast.makeText(
                        activity,
                        2131623993,
                        Toast.LENGTH_LONG
                ).show();
                break;
            default:
                // An activity already finishing is left alone.
                if (!activity.isFinishing()) {
                    final int version = Build.VERSION.SDK_INT;
                    if (version >= 28) {
                        activity.recreate();
                    } else {
                        // On API 26-27 the activity is relaunched through the activity thread.
                        final boolean isO = version == 26 || version == 27;
                        final Method method = s.c_2.f;
                        // The reflective path runs only when s.c_2.f exists on 26-27 and s.c_2.e
                        // or s.c_2.d exists. Otherwise it falls to the plain recreate.
                        if ((!isO || method != null) && (s.c_2.e != null || s.c_2.d != null)) {
                            try {
                                final Object record = s.c_2.c.get(activity);
                                if (record != null) {
                                    final Object client = s.c_2.b.get(activity);
                                    if (client != null) {
                                        final Application application = activity.getApplication();
                                        final s.b_2 callbacks = new s.b_2(activity);
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        // One task is posted before the relaunch and another in
                                        // finally, so the second is posted even when invoke
                                        // throws.
                                        final Handler handler = s.c_2.g;
                                        handler.post(new A.a_2(callbacks, 11, record));
                                        try {
                                            if (isO) {
                                                // The arguments must match the reflected method's
                                                // parameter list in count and order. A mismatch
                                                // throws and falls back to recreate.
                                                method.invoke(
                                                        client,
                                                        record,
                                                        null,
                                                        null,
                                                        0,
                                                        Boolean.FALSE,
                                                        null,
                                                        null,
                                                        Boolean.FALSE,
                                                        Boolean.FALSE
                                                );
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            handler.post(new A.a_2(application, 12, callbacks));
                                        }
                                        // Reached only when nothing threw. Any exception drops to
                                        // the plain recreate below.
                                        return;
                                    }
                                }
                            } catch (final Throwable ignored) {
                            }
                        }
                        activity.recreate();
                    }
                }
                break;
        }
    }
}
