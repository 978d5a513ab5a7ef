/*
 * Holds one shared Handler on the main looper; work posted to it runs on the UI thread.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

public abstract class MainHandler {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
