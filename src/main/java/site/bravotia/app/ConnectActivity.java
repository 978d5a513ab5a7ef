package site.bravotia.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.ActivityHost;
import app.core.ConnectClickListener;
import app.core.ConnectStatusRunnable;
import app.core.TorManager;
import app.core.TorStateListener;

/**
 * Tor connection screen: starts Tor, shows its bootstrap progress and opens the main screen once
 * Tor is ready.
 */
public final class ConnectActivity extends ActivityHost {

    /** Not-ready check after the same wait that TorManager.startAndWait allows. */
    public static final long CONNECT_WAIT_MS = 90000;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final TorStateListener stateListener = new TorStateListener(this, 0);

    public ProgressBar progressBar;

    public TextView statusView;

    public View errorView;

    public View retryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        progressBar = findViewById(R.id.connect_progress);
        statusView = findViewById(R.id.tv_connect_status);
        errorView = findViewById(R.id.tv_connect_error);
        retryView = findViewById(R.id.btn_connect_retry);
        retryView.setOnClickListener(new ConnectClickListener(this, 0));
        findViewById(R.id.btn_connect_normal).setOnClickListener(new ConnectClickListener(this, 1));
        findViewById(R.id.btn_connect_exit).setOnClickListener(new ConnectClickListener(this, 2));
        TorManager.listeners.add(stateListener);
        setProgressVisible(true);
    }

    @Override
    public void onDestroy() {
        TorManager.listeners.remove(stateListener);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Shows the progress and hides error and retry; when shown, starts Tor and arms the check. */
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        statusView.setVisibility(visible ? View.VISIBLE : View.GONE);
        errorView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        if (visible) {
            handler.removeCallbacksAndMessages(null);
            handler.post(new ConnectStatusRunnable(this, 1));
            handler.postDelayed(new ConnectStatusRunnable(this, 0), CONNECT_WAIT_MS);
        }
    }

    public void refreshStatus() {
        progressBar.setProgress(TorManager.bootstrapProgress);
        statusView.setText(getString(R.string.connect_status, TorManager.bootstrapProgress, TorManager.status.name()));
        if (TorManager.isReady() && !isFinishing()) openMain();
    }

    /**
     * Opens the main screen with this screen's link and path, so they survive the detour. Like the
     * app's other hand-overs to a fresh main screen, it replaces the whole task: a lock screen shown
     * over this one goes too, and the main screen opens its own.
     */
    public void openMain() {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Uri data = getIntent().getData();
        if (data != null) intent.setData(data);
        intent.putExtra("path", getIntent().getStringExtra("path"));
        startActivity(intent);
        finish();
    }
}
