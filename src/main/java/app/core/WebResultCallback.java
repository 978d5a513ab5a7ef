package app.core;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.MainActivity;
import site.bravotia.app.R;
import site.bravotia.app.SettingsActivity;

/**
 * kind 1 handles file-chooser results and any other value handles a microphone permission answer.
 * kind 0 is also the "LadaApp" page bridge, which serves the one page request ladaapp://settings.
 */
public final class WebResultCallback implements ActivityResultCallback, WebViewCompat.WebMessageListener {

    public final int kind;

    public final MainActivity activity;

    public WebResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        // Null message data becomes Uri.EMPTY, whose scheme is null, so it matches nothing.
        Uri request = message.getData() != null ? Uri.parse(message.getData()) : Uri.EMPTY;
        if ("ladaapp".equals(request.getScheme()) && "settings".equals(request.getHost())) {
            this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
        }
    }

    @Override
    public void onActivityResult(Object result) {
        boolean granted = true;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            default:
                // microphone permission answer for a pending WebView request
                if (!((Boolean) result).booleanValue()) {
                    granted = false;
                }
                // The request is read and cleared before use, so a second result cannot grant or
                // deny it again.
                PermissionRequest request = mainActivity.pendingPermissionRequest;
                mainActivity.pendingPermissionRequest = null;
                if (request != null) {
                    if (granted) {
                        // Only audio capture is granted, whatever other resources the page asked
                        // for.
                        request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    } else {
                        request.deny();
                    }
                }
                // The explanation dialog appears only after a denial, and only while the activity
                // can still host a dialog.
                if (!granted && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View dialogView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_mic_denied, null);
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                    dialog.setView(dialogView);
                    dialog.setNegativeButton(R.string.not_now, null);
                    dialog.setPositiveButton(R.string.open_settings, new DialogActionListener(mainActivity, 2));
                    dialog.show();
                    return;
                }
                return;
            case 1:
                // files picked for the WebView file chooser
                ActivityResult activityResult = (ActivityResult) result;
                Intrinsics.checkNotNullParameter(activityResult, "r");
                // WebView takes one onReceiveValue call per chooser, so the field is cleared first
                // to keep later results away from a callback that has already been used.
                ValueCallback valueCallback = mainActivity.fileChooserCallback;
                if (valueCallback != null) {
                    mainActivity.fileChooserCallback = null;
                    Uri[] uris = null;
                    // URIs are collected only when the result code is RESULT_OK. Any other value reports null.
                    if (activityResult.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = activityResult.getData();
                        ClipData clipData = intent != null ? intent.getClipData() : null;
                        // Sources are tried in order: all clip items, then a single data URI, then
                        // the camera photo at uploadUri.
                        if (clipData == null || clipData.getItemCount() <= 0) {
                            if ((intent != null ? intent.getData() : null) != null) {
                                uris = new Uri[]{intent.getData()};
                            } else if (mainActivity.uploadUri != null) {
                                File file = mainActivity.photoFile;
                                // A photo file that is missing or zero-length leaves uris null,
                                // the same as a cancel.
                                if (file != null && file.exists() && file.length() > 0) {
                                    uris = new Uri[]{mainActivity.uploadUri};
                                }
                            }
                        } else {
                            Uri[] clipUris = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipUris.length; i++) {
                                Uri uri = clipData.getItemAt(i).getUri();
                                Intrinsics.checkNotNullExpressionValue(uri, "getUri(...)");
                                clipUris[i] = uri;
                            }
                            uris = clipUris;
                        }
                    }
                    // null tells the page that nothing was selected; the callback is called on
                    // every path, so the chooser is always completed.
                    valueCallback.onReceiveValue(uris);
                    // uploadUri is cleared only when a file chooser callback was pending.
                    mainActivity.uploadUri = null;
                }
                return;
        }
    }
}
