/*
 * Builds the settings screen and attaches a SettingsClickListener to each row and button, each one
 * picked by an integer selector, plus two result launchers for PIN verification and PIN setup.
 * refreshState reads the stored mode, Tor readiness and preferences and redraws the toggles, hints
 * and enabled states from them. onCreate registers the Tor state listener before the first
 * refreshState, and onDestroy removes it. showModeDialog asks for confirmation and hands the
 * requested mode to a DialogChoiceListener.
 */
package site.bravotia.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.TorManager;
import app.core.TorStateListener;
import app.core.DialogChoiceListener;
import app.core.AppPreferencesState;
import app.core.ActivityHost;
import app.core.SettingsClickListener;
import app.core.SettingsResultCallback;

/**
 * Impostazioni app.
 * - Modalita' di connessione (diretta / Tor).
 * - PIN, biometria, blocco automatico e screenshot.
 * - Notifiche.
 * - Mostra versione.
 */
public final class SettingsActivity extends ActivityHost {

    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final TorStateListener stateListener = new TorStateListener(this, 2);

    /**
     * Launchers are created in field initializers because registerForActivityResult must be called
     * before the activity reaches STARTED.
     */
    public final ActivityResultLauncher<Intent> pinVerifyLauncher =

        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsResultCallback(this, 0));

    public final ActivityResultLauncher<Intent> pinSetupLauncher =

        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SettingsResultCallback(this, 1));

    // Intervalli selezionabili per il blocco automatico
    public final int[] lockIntervals = new int[]{0, 60, 300, 900};

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // ── Back ─────────────────────────────────────────
        findViewById(R.id.btn_back).setOnClickListener(new SettingsClickListener(this, 6));

        // ── Mode switch ───────────────────────────────────
        findViewById(R.id.tv_mode_direct).setOnClickListener(new SettingsClickListener(this, 10));

        findViewById(R.id.tv_mode_tor).setOnClickListener(new SettingsClickListener(this, 11));

        // ── Tor connect ───────────────────────────────────
        findViewById(R.id.btn_tor_connect).setOnClickListener(new SettingsClickListener(this, 12));

        findViewById(R.id.btn_test_connection).setOnClickListener(new SettingsClickListener(this, 0));

        findViewById(R.id.row_privacy).setOnClickListener(new SettingsClickListener(this, 1));

        findViewById(R.id.row_bio_toggle).setOnClickListener(new SettingsClickListener(this, 2));

        findViewById(R.id.row_change_pin).setOnClickListener(new SettingsClickListener(this, 3));

        findViewById(R.id.row_screenshots).setOnClickListener(new SettingsClickListener(this, 4));

        findViewById(R.id.row_notifications).setOnClickListener(new SettingsClickListener(this, 5));

        findViewById(R.id.row_instant_toggle).setOnClickListener(new SettingsClickListener(this, 7));

        // ── Version ───────────────────────────────────────
        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_label, "1.0.5"));

        // Made visible explicitly, whatever visibility the layout gives it.
        TextView extra = findViewById(R.id.btn_check_update);

        extra.setVisibility(View.VISIBLE);

        extra.setOnClickListener(new SettingsClickListener(this, 8));

        findViewById(R.id.row_source).setOnClickListener(new SettingsClickListener(this, 9));

        // Registered before the first refreshState so Tor state changes from here on reach this
        // screen.
        TorManager.listeners.add(stateListener);

        refreshState();

    }

    @Override
    public final void onDestroy() {

        // Unregistering here drops the reference TorManager holds to this activity.
        TorManager.listeners.remove(stateListener);

        super.onDestroy();

    }

    // ── Mode dialog ──────────────────────────────────────

    public final void showModeDialog(String newMode) {

        AlertDialog.Builder b = new AlertDialog.Builder(this);

        // Any value other than "tor" gets the direct-mode title and message.
        boolean toTor = "tor".equals(newMode);

        // Cancel only dismisses the dialog. The mode changes only through the positive button's
        // listener.
        b.setTitle(getString(toTor ? R.string.mode_tor_title : R.string.mode_direct_title))

         .setMessage(toTor ? R.string.mode_tor_message : R.string.mode_direct_message)

         .setPositiveButton(R.string.mode_confirm_btn, new DialogChoiceListener(newMode, 1, this))

         .setNegativeButton(R.string.btn_cancel, null)

         .show();

    }

    // ── Helpers ──────────────────────────────────────────

    public final String lockIntervalLabel(int secs) {

        // Example: 0, 60 and 300 map to their own labels. Any other value, such as 900 or an
        // unexpected 45, falls to the 15-minute label.
        int resId;

        switch (secs) {

            case 0:   resId = R.string.lock_after_immediate; break;

            case 60:  resId = R.string.lock_after_1min;      break;

            case 300: resId = R.string.lock_after_5min;      break;

            default:  resId = R.string.lock_after_15min;     break;

        }

        return getString(resId);

    }

    public final void refreshState() {

        // A missing or non-"tor" mode is shown as direct mode.
        boolean tor = "tor".equals(AppPreferencesState.prefs.getString("mode", null));

        // ── Mode switch ───────────────────────────────────
        TextView btnDirect = findViewById(R.id.tv_mode_direct);

        TextView btnTor = findViewById(R.id.tv_mode_tor);

        // A resource id of 0 removes the background, so only the active half of the toggle is
        // highlighted.
        btnDirect.setBackgroundResource(!tor ? R.drawable.bg_mode_toggle_active : 0);

        btnTor.setBackgroundResource(tor ? R.drawable.bg_mode_toggle_active : 0);

        btnDirect.setTextColor(ContextCompat.getColor(this, !tor ? R.color.bg_primary : R.color.text_muted));

        btnTor.setTextColor(ContextCompat.getColor(this, tor ? R.color.bg_primary : R.color.text_muted));

        // ── Tor status ────────────────────────────────────
        TextView tvSocks = findViewById(R.id.tv_socks_port);

        // The SOCKS port row is shown only in Tor mode while Tor is ready, the same condition used
        // for the connect button below.
        tvSocks.setVisibility(tor && TorManager.isReady() ? View.VISIBLE : View.GONE);

        TextView hint = findViewById(R.id.tv_mode_hint);

        // There are three possible hints: direct mode, Tor mode while ready, and Tor mode while
        // not ready.
        hint.setText(!tor
            ? R.string.mode_hint_direct
            : (TorManager.isReady() ? R.string.mode_hint_tor_on : R.string.mode_hint_tor_off));

        ImageView dot = findViewById(R.id.iv_tor_status);

        // The status dot dims to 0.3 only in Tor mode while Tor is not ready. Direct mode keeps it
        // fully opaque.
        dot.setAlpha((tor && !TorManager.isReady()) ? 0.3f : 1f);

        findViewById(R.id.btn_tor_connect).setVisibility(tor && TorManager.isReady() ? View.VISIBLE : View.GONE);

        // ── Biometric ─────────────────────────────────────
        // PIN és actiu = privacy protegida
        ((SwitchCompat) findViewById(R.id.sw_privacy)).setChecked(AppPreferencesState.hasPin());

        // Biometria opcional sobre el PIN
        SwitchCompat swBio = findViewById(R.id.sw_bio);

        // The "bio" key defaults to true, so the switch can show as on even with no PIN, though
        // the row is then disabled and dimmed.
        swBio.setChecked(AppPreferencesState.prefs.getBoolean("bio", true));

        // Without a PIN both the biometric row and the change-PIN row are dimmed to 0.4 and
        // disabled.
        findViewById(R.id.row_bio_toggle).setAlpha(AppPreferencesState.hasPin() ? 1.0f : 0.4f);

        findViewById(R.id.row_bio_toggle).setEnabled(AppPreferencesState.hasPin());

        // ── PIN ───────────────────────────────────────────
        findViewById(R.id.row_change_pin).setEnabled(AppPreferencesState.hasPin());

        findViewById(R.id.row_change_pin).setAlpha(AppPreferencesState.hasPin() ? 1.0f : 0.4f);

        ((TextView) findViewById(R.id.tv_lock_after_val))
            .setText(lockIntervalLabel(AppPreferencesState.prefs.getInt("lock_after", 60)));

        ((SwitchCompat) findViewById(R.id.sw_block_screenshots))
            .setChecked(AppPreferencesState.prefs.getBoolean("block_shots", true));

        // ── Notifications ─────────────────────────────────
        ((SwitchCompat) findViewById(R.id.sw_notifications))
            .setChecked(AppPreferencesState.isNotifyEnabled());

        // Example: with notifications off and "instant" stored as true, the instant switch shows
        // unchecked and its row is disabled at 0.45 alpha.
        boolean notifyOn = AppPreferencesState.isNotifyEnabled();

        ((SwitchCompat) findViewById(R.id.sw_instant))
            .setChecked(notifyOn && AppPreferencesState.prefs.getBoolean("instant", true));

        findViewById(R.id.row_instant_toggle).setEnabled(notifyOn);

        findViewById(R.id.row_instant_toggle).setAlpha(notifyOn ? 1.0f : 0.45f);

    }

}
