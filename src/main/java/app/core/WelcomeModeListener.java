/*
 * Lets the user pick normal or Tor mode on the welcome screen. Each instance holds the two radio
 * buttons, their two layouts and the action button. On click it hands all of them to
 * WelcomeActivity.selectMode with "normal" for mode 0, or "tor" for any other mode.
 */
package app.core;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import site.bravotia.app.WelcomeActivity;

/**
 * Both branches pass the same views in the same order and differ only in the string, so selectMode
 * alone decides what changes on screen.
 */
public final class WelcomeModeListener implements View.OnClickListener {
    /**
     * 0 selects normal, and any other value, not only 1, selects Tor.
     */
    public final int mode;
    public final WelcomeActivity activity;
    public final RadioButton normalButton;
    public final RadioButton torButton;
    public final LinearLayout normalLayout;
    public final LinearLayout torLayout;
    public final Button actionButton;

    public WelcomeModeListener(
            final WelcomeActivity activity,
            final RadioButton normalButton,
            final RadioButton torButton,
            final LinearLayout normalLayout,
            final LinearLayout torLayout,
            final Button actionButton,
            final int mode
    ) {
        this.mode = mode;
        this.activity = activity;
        this.normalButton = normalButton;
        this.torButton = torButton;
        this.normalLayout = normalLayout;
        this.torLayout = torLayout;
        this.actionButton = actionButton;
    }

    @Override
    public final void onClick(final View v) {
        switch (this.mode) {
            case 0:
                WelcomeActivity.selectMode(
                        this.activity,
                        this.normalButton,
                        this.torButton,
                        this.normalLayout,
                        this.torLayout,
                        this.actionButton,
                        "normal"
                );
                break;
            default:
                WelcomeActivity.selectMode(
                        this.activity,
                        this.normalButton,
                        this.torButton,
                        this.normalLayout,
                        this.torLayout,
                        this.actionButton,
                        "tor"
                );
                break;
        }
    }
}
