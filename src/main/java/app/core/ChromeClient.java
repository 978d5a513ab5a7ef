/*
 * Bridges WebView page events to MainActivity state: it feeds load progress to the activity's
 * progress bar, refuses every geolocation prompt, and turns page file-chooser and media-permission
 * requests into activity-result launches. onShowFileChooser parses the page's accept list into
 * MIME types and stores the page callback and any camera file on the activity. It then starts
 * either a sound recorder or a chooser built from a get-content intent plus camera and recorder
 * extras. onPermissionRequest grants microphone capture only to a fixed host list, and parks the
 * request on the activity while the system RECORD_AUDIO permission is asked for.
 */
package app.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import site.bravotia.app.MainActivity;
import site.bravotia.app.R;

public final class ChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progressBar = this.activity.progressBar;
        progressBar.setProgress(newProgress);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Passing false for allow and retain denies this origin without WebView remembering the
        // decision, so each later request arrives here again and is denied again.
        callback.invoke(origin, false, false);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback valueCallback, FileChooserParams params) {
        MainActivity mainActivity = this.activity;
        // Only one chooser may be pending, and WebView expects each callback to get a value, so an
        // earlier unanswered callback is completed with null before being replaced.
        ValueCallback previousCallback = mainActivity.fileChooserCallback;
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = valueCallback;
        // Clearing the upload URI and photo file keeps a later result from being paired with a
        // camera file from an earlier chooser.
        mainActivity.uploadUri = null;
        mainActivity.photoFile = null;
        // Collect the accepted MIME types, resolving extensions such as ".jpg"
        String[] acceptTypes = params.getAcceptTypes();
        List<String> parts = new ArrayList<>();
        for (String acceptType : acceptTypes) {
            parts.addAll(StringsKt.split(acceptType, new char[]{','}, false, 0));
        }
        List<String> trimmed = new ArrayList<>(parts.size());
        Iterator<String> it = parts.iterator();
        while (it.hasNext()) {
            String lowerCase = StringsKt.trim(it.next()).toString().toLowerCase(Locale.ROOT);
            trimmed.add(lowerCase);
        }
        List<String> nonEmpty = new ArrayList<>();
        Iterator<String> trimmedIterator = trimmed.iterator();
        while (trimmedIterator.hasNext()) {
            String item = trimmedIterator.next();
            if (item.length() > 0) {
                nonEmpty.add(item);
            }
        }
        List<String> resolved = new ArrayList<>();
        Iterator<String> nonEmptyIterator = nonEmpty.iterator();
        while (nonEmptyIterator.hasNext()) {
            String type = nonEmptyIterator.next();
            String mimeType = null;
            // Extension entries are looked up in the platform MIME map, so ".pdf" becomes
            // "application/pdf"; an unknown extension gives null and is dropped, as is any bare
            // word without a slash.
            if (type.startsWith(".")) {
                String extension = type.substring(1);
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else if (!type.contains("/")) {
                type = null;
            }
            if (type != null) {
                mimeType = type;
            }
            if (mimeType != null) {
                resolved.add(mimeType);
            }
        }
        // The LinkedHashSet removes repeats while keeping first-seen order, so ".jpg,image/jpeg"
        // yields a single "image/jpeg".
        List<String> mimeTypes = new ArrayList<>(new LinkedHashSet<>(resolved));
        // No types or any image type allows offering the camera
        boolean wantsImage = true;
        if (!mimeTypes.isEmpty()) {
            wantsImage = false;
            for (String s : mimeTypes) {
                if (s.startsWith("image") || s.equals("*/*")) {
                    wantsImage = true;
                    break;
                }
            }
        }
        boolean acceptsAudio = false;
        for (String s : mimeTypes) {
            if (s.startsWith("audio")) {
                acceptsAudio = true;
                break;
            }
        }
        // audioOnly stays true only when every type starts with "audio"; an empty list leaves
        // acceptsAudio, and so audioOnly, false.
        boolean audioOnly = acceptsAudio;
        if (audioOnly) {
            for (String s : mimeTypes) {
                if (!s.startsWith("audio")) {
                    audioOnly = false;
                    break;
                }
            }
        }
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        boolean canRecordSound = intent.resolveActivity(mainActivity.getPackageManager()) != null;
        final ActivityResultLauncher<Intent> launcher = mainActivity.fileChooserLauncher;
        // A capture-enabled, audio-only input skips the chooser and opens the recorder directly;
        // if the launch throws, the callback is dropped and returning false tells WebView no
        // chooser was shown.
        if (audioOnly && params.isCaptureEnabled() && canRecordSound) {
            try {
                launcher.launch(intent);
                return true;
            } catch (Exception e) {
                mainActivity.fileChooserCallback = null;
                return false;
            }
        }
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes.size() == 1) {
            contentIntent.setType(mimeTypes.get(0));
        } else {
            contentIntent.setType("*/*");
            if (!mimeTypes.isEmpty()) {
                contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
            }
        }
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        List<Intent> extraIntents = new ArrayList<>();
        if (wantsImage) {
            try {
                // Any exception while creating the file or URI is swallowed, which just leaves the
                // camera option out of the chooser.
                File file = new File(mainActivity.getCacheDir(), "camera");
                file.mkdirs();
                mainActivity.photoFile = File.createTempFile("photo_", ".jpg", file);
                mainActivity.uploadUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".files", mainActivity.photoFile);
                // With the URI read and write grants, the camera app can
                // write into the cache file.
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, mainActivity.uploadUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The camera extra is offered only if some app can handle image capture; photoFile
                // and uploadUri stay set even when none can.
                if (cameraIntent.resolveActivity(mainActivity.getPackageManager()) != null) {
                    extraIntents.add(cameraIntent);
                }
            } catch (Exception unused) {
            }
        }
        // The recorder intent built for the audio-only path is reused as a chooser extra when
        // audio is one of several accepted types.
        if (acceptsAudio && canRecordSound) {
            extraIntents.add(intent);
        }
        // EXTRA_INITIAL_INTENTS places the camera and recorder entries alongside the content
        // sources in the chooser.
        final Intent chooser = Intent.createChooser(contentIntent, mainActivity.getString(R.string.file_chooser_title));
        if (!extraIntents.isEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Intent[0]));
        }
        try {
            launcher.launch(chooser);
            return true;
        } catch (Exception e) {
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Origin and host may be null; a null host fails the host check below, so the request is
        // denied.
        Uri origin = request.getOrigin();
        String host = origin != null ? origin.getHost() : null;
        boolean allowed = false;
        boolean trustedOrigin = host != null && (host.toLowerCase(Locale.ROOT).equals("shop.example") || host.toLowerCase(Locale.ROOT).equals("www.shop.example") || host.toLowerCase(Locale.ROOT).equals("hidden.example"));
        String[] resources = request.getResources();
        // Only requests asking for the microphone alone are considered
        boolean audioOnly = false;
        // An empty resource list leaves audioOnly false, and a list such as audio plus video also
        // fails, so camera requests are always denied.
        if (resources.length != 0) {
            String[] requested = request.getResources();
            audioOnly = true;
            for (String resource : requested) {
                if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    audioOnly = false;
                    break;
                }
            }
        }
        MainActivity mainActivity = this.activity;
        if (trustedOrigin && audioOnly) {
            allowed = true;
        }
        if (!allowed) {
            request.deny();
            return;
        }
        // With the permission already granted, only audio capture is granted, with no prompt.
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            return;
        }
        // Only one request waits on the system dialog at a time; an older pending one is denied so
        // the page is not left waiting, and the stored request is left for the permission
        // launcher's result to settle.
        PermissionRequest permissionRequest = mainActivity.pendingPermissionRequest;
        if (permissionRequest != null) {
            permissionRequest.deny();
        }
        mainActivity.pendingPermissionRequest = request;
        mainActivity.audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
    }
}
