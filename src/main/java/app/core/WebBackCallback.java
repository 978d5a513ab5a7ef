package app.core;

import androidx.activity.OnBackPressedCallback;

import site.bravotia.app.MainActivity;

/**
 * Back on the main screen: goes back in the page history, or leaves the screen when there is none.
 */
public final class WebBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public WebBackCallback(MainActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.web.canGoBack()) {
            activity.web.goBack();
        } else {
            activity.finish();
        }
    }
}
