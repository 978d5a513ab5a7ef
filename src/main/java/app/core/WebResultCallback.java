package app.core;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import site.bravotia.app.MainActivity;

/**
 * kind 1 handles file-chooser results and any other value handles a microphone permission answer.
 */
public final class WebResultCallback implements d.b_2 {

    public final int kind;

    public final MainActivity activity;

    public WebResultCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public void a(Object obj) {
        boolean z = true;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            default:
                // microphone permission answer for a pending WebView request
                if (!((Boolean) obj).booleanValue()) {
                    z = false;
                }
                // The pending request is cleared before it is answered, so one request is never
                // granted or denied twice.
                PermissionRequest request = mainActivity.pendingPermissionRequest;
                mainActivity.pendingPermissionRequest = null;
                if (request != null) {
                    if (z) {
                        request.grant(new String[]{"android.webkit.resource.AUDIO_CAPTURE"});
                    } else {
                        request.deny();
                    }
                }
                // The refusal dialog is only shown while the activity is alive, so it is never
                // attached to a window that is going away.
                if (!z && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    View inflate = mainActivity.getLayoutInflater().inflate(2131492898, null);
                    A.j_2 dialog = new A.j_2(mainActivity);
                    ((h.c_2) dialog.d).p = inflate;
                    dialog.e(2131624040, null);
                    dialog.f(2131624067, new ActionListener(mainActivity, 2));
                    dialog.h();
                    return;
                }
                return;
            case 1:
                // files picked for the WebView file chooser
                d.a_2 result = (d.a_2) obj;
                int i = MainActivity.DEFAULT_CODE;
                Intrinsics.checkNotNullParameter(result, "r");
                ValueCallback valueCallback = mainActivity.fileChooserCallback;
                // The WebView expects exactly one onReceiveValue per chooser, so the callback is
                // dropped first. Null means cancelled.
                if (valueCallback != null) {
                    mainActivity.fileChooserCallback = null;
                    Uri[] uriArr = null;
                    // URIs are collected only when result.a is -1. Any other value reports null.
                    if (result.a == -1) {
                        Intent intent = result.b;
                        ClipData clipData = intent != null ? intent.getClipData() : null;
                        // Sources are tried in order: multi-select ClipData, then a single data
                        // URI, then the camera photo. The photo is used only if its file exists
                        // and is non-empty, so an abandoned capture uploads nothing.
                        if (clipData == null || clipData.getItemCount() <= 0) {
                            if ((intent != null ? intent.getData() : null) != null) {
                                uriArr = new Uri[]{intent.getData()};
                            } else if (mainActivity.uploadUri != null) {
                                File file = mainActivity.photoFile;
                                if (file != null && file.exists() && file.length() > 0) {
                                    uriArr = new Uri[]{mainActivity.uploadUri};
                                }
                            }
                        } else {
                            Uri[] uriArr2 = new Uri[clipData.getItemCount()];
                            for (int i2 = 0; i2 < uriArr2.length; i2++) {
                                Uri uri = clipData.getItemAt(i2).getUri();
                                Intrinsics.checkNotNullExpressionValue(uri, "getUri(...)");
                                uriArr2[i2] = uri;
                            }
                            uriArr = uriArr2;
                        }
                    }
                    valueCallback.onReceiveValue(uriArr);
                    // uploadUri is reset only when a chooser callback was pending.
                    mainActivity.uploadUri = null;
                }
                return;
        }
    }
}
