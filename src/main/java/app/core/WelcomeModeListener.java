package app.core;

import android.view.View;

import site.bravotia.app.WelcomeActivity;

/**
 * Click listener for the two mode radio buttons. One class serves both, and the mode value given
 * at construction decides which choice it applies.
 */
public final class WelcomeModeListener implements View.OnClickListener {
    public final int mode;
    public final WelcomeActivity activity;
    public final android.widget.RadioButton normalButton;
    public final android.widget.RadioButton torButton;
    public final android.widget.LinearLayout normalLayout;
    public final android.widget.LinearLayout torLayout;
    public final android.widget.Button actionButton;

    public WelcomeModeListener(
            final WelcomeActivity activity,
            final android.widget.RadioButton normalButton,
            final android.widget.RadioButton torButton,
            final android.widget.LinearLayout normalLayout,
            final android.widget.LinearLayout torLayout,
            final android.widget.Button actionButton,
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
        // Only mode 0 selects "normal". Every other value selects "tor", not just 1, so adding a
        // third mode needs its own case here.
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
