package site.bravotia.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.core.ActivityHost;
import app.core.AppPreferencesState;
import app.core.NavClickListener;
import app.core.TorManager;
import app.core.WelcomeModeListener;

/**
 * First start: the connection mode, then the offer of a PIN.
 */
public final class WelcomeActivity extends ActivityHost {

    /** The chosen mode, null until one is chosen. */
    public String mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        RadioButton normal = findViewById(R.id.rb_mode_normal);
        RadioButton tor = findViewById(R.id.rb_mode_tor);
        LinearLayout normalRow = findViewById(R.id.row_mode_normal);
        LinearLayout torRow = findViewById(R.id.row_mode_tor);
        Button action = findViewById(R.id.btn_continue);
        WelcomeModeListener normalListener = new WelcomeModeListener(this, normal, tor, normalRow, torRow, action, 0);
        WelcomeModeListener torListener = new WelcomeModeListener(this, normal, tor, normalRow, torRow, action, 1);
        normalRow.setOnClickListener(normalListener);
        normal.setOnClickListener(normalListener);
        torRow.setOnClickListener(torListener);
        tor.setOnClickListener(torListener);
        action.setOnClickListener(new NavClickListener(this, 1));
    }

    public static void selectMode(WelcomeActivity activity, RadioButton normal, RadioButton tor,
                                  LinearLayout normalRow, LinearLayout torRow, Button action, String mode) {
        activity.mode = mode;
        boolean isTor = "tor".equals(mode);
        normal.setChecked(!isTor);
        tor.setChecked(isTor);
        normalRow.setSelected(!isTor);
        torRow.setSelected(isTor);
        action.setEnabled(true);
    }

    /** Opens the main screen for the saved mode; Tor mode passes the connect screen first. */
    public void showMainScreen() {
        boolean needsTor = "tor".equals(AppPreferencesState.prefs.getString("mode", null)) && !TorManager.isReady();
        startActivity(new Intent(this, needsTor ? ConnectActivity.class : MainActivity.class));
        finish();
    }
}
