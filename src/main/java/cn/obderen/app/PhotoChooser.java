/*
 * Answers a WebView file-chooser request by showing a dialog of sources, launching the camera or a
 * document picker, and passing the chosen content URIs to the page's callback. open stores the
 * callback in pending. The host activity must forward onActivityResult, which turns the result
 * into URIs and completes the request, and must call close when it is done. A camera shot goes to
 * a file from CapturePhotoProvider: on success it moves from captureFile into captures and is kept
 * until close, while a failed or canceled shot is deleted. Constructing the chooser removes
 * capture files older than a day.
 */
package cn.obderen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills a web page's file input from the camera, the image picker, or the
 * document picker.
 */
final class PhotoChooser {
    /**
     * Distinct request codes let onActivityResult ignore results meant for other callers.
     */
    private static final int REQ_CAMERA = 0x1005;
    private static final int REQ_IMAGE = 0x1006;
    private static final int REQ_FILE = 0x1007;
    /**
     * The camera needs both read and write grants so it can write into the provider URI.
     */
    private static final int URI_GRANT_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Activity activity;
    /**
     * Captures already handed to the page, kept so their URIs stay readable until close deletes
     * them.
     */
    private final List<File> captures = new ArrayList<>();
    /**
     * The page callback awaiting an answer; null once it has been answered.
     */
    private ValueCallback<Uri[]> pending;
    private boolean multiple;
    private boolean imageOnly;
    /**
     * The file created for the camera launch in flight, or null when there is none.
     */
    private File captureFile;
    private AlertDialog dialog;

    PhotoChooser(Activity activity) {
        this.activity = activity;
        cleanupStaleCaptures();
    }

    boolean open(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // An older unanswered request is answered with null first, so its callback is not left
        // waiting.
        if (pending != null) {
            ValueCallback<Uri[]> old = pending;
            pending = null;
            old.onReceiveValue(null);
        }
        pending = callback;
        multiple = params != null
                && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Missing params count as image-only, because isImageOnly(null) is true, and that hides
        // the file option.
        imageOnly = isImageOnly(params == null ? null : params.getAcceptTypes());
        List<String> labels = new ArrayList<>();
        labels.add("拍照");
        labels.add("从相册选择");
        if (!imageOnly) labels.add("选择文件");
        dialog = new AlertDialog.Builder(activity)
                .setTitle(imageOnly ? "添加照片" : "上传文件")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    PhotoChooser.this.dialog = null;
                    if (which == 0) takePhoto();
                    else if (which == 1) pickImage();
                    else pickFile();
                })
                .setOnCancelListener(dialog -> cancel())
                .show();
        // Returning true tells WebView this object will answer the callback.
        return true;
    }

    private static boolean isImageOnly(String[] accepts) {
        if (accepts == null || accepts.length == 0) return true;
        for (String value : accepts) {
            if (value == null || value.trim().isEmpty()) continue;
            String accept = value.trim().toLowerCase();
            if (accept.startsWith(".")) {
                if (!accept.endsWith(".jpg") && !accept.endsWith(".jpeg")
                        && !accept.endsWith(".png") && !accept.endsWith(".webp")
                        && !accept.endsWith(".heic") && !accept.endsWith(".gif")) {
                    return false;
                }
            } else if (!accept.startsWith("image/")) {
                return false;
            }
        }
        return true;
    }

    private void takePhoto() {
        try {
            // The empty file exists before the camera starts; if any step throws, dropCapture
            // deletes it.
            captureFile = CapturePhotoProvider.createPhoto(activity);
            Uri uri = CapturePhotoProvider.photoUri(activity, captureFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                    .addFlags(URI_GRANT_FLAGS);
            // Grant flags apply to the intent's data and ClipData URIs but not to extras, so the
            // output URI is also placed in ClipData to receive the grant.
            intent.setClipData(ClipData.newRawUri("示例照片", uri));
            activity.startActivityForResult(intent, REQ_CAMERA);
        } catch (IOException | ActivityNotFoundException | SecurityException e) {
            dropCapture();
            fail("无法打开相机，可以从相册选择一张照片。");
        }
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Multiple selection is offered only when the page asked for it.
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, REQ_IMAGE);
        } catch (ActivityNotFoundException | SecurityException e) {
            fail("无法打开相册，请稍后重试。");
        }
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            activity.startActivityForResult(intent, REQ_FILE);
        } catch (ActivityNotFoundException | SecurityException e) {
            fail("无法打开文件选择器，请稍后重试。");
        }
    }

    void onActivityResult(int request, int result, Intent data) {
        // Results with other request codes return without touching pending.
        if (request != REQ_CAMERA && request != REQ_IMAGE && request != REQ_FILE) return;
        // Any non-OK result, including backing out of the camera, cancels the request and deletes
        // the in-flight capture.
        if (result != Activity.RESULT_OK) {
            cancel();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        if (request == REQ_CAMERA) {
            // An OK result with a missing or zero-length file counts as no photo. On success,
            // ownership moves to captures, so dropCapture no longer deletes the file.
            if (captureFile != null && captureFile.isFile() && captureFile.length() > 0L) {
                uris.add(CapturePhotoProvider.photoUri(activity, captureFile));
                captures.add(captureFile);
                captureFile = null;
            }
        } else if (request == REQ_IMAGE) collect(data, uris, true);
        else collect(data, uris, false);
        if (uris.isEmpty()) {
            dropCapture();
            fail("文件暂时无法读取，请重新选择。");
            return;
        }
        complete(uris.toArray(new Uri[0]));
    }

    /**
     * ClipData items are read first for multi-select, then getData. A getData URI already taken
     * from the clip is skipped, so a single pick present in both places yields one entry.
     */
    private void collect(Intent data, List<Uri> uris, boolean imageOnly) {
        if (data == null) return;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (acceptable(uri, imageOnly)) uris.add(uri);
            }
        }
        Uri uri = data.getData();
        if (uri != null && acceptable(uri, imageOnly) && !uris.contains(uri)) uris.add(uri);
    }

    /**
     * Only content URIs are accepted, and this app's own provider authority is refused. An unknown
     * MIME type is allowed for files but refused for images, and any exception from getType
     * rejects the URI.
     */
    private boolean acceptable(Uri uri, boolean imageOnly) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        if (CapturePhotoProvider.authority(activity).equals(uri.getAuthority())) return false;
        try {
            String type = activity.getContentResolver().getType(uri);
            if (type == null) return !imageOnly;
            return !imageOnly || type.startsWith("image/");
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void fail(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        complete(null);
    }

    /**
     * pending is cleared before the call, so a re-entrant open or a second complete finds no
     * callback. A null array tells the page that nothing was chosen.
     */
    private void complete(Uri[] uris) {
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        if (callback != null) callback.onReceiveValue(uris);
    }

    private void dropCapture() {
        if (captureFile != null) {
            if (captureFile.exists()) captureFile.delete();
            captureFile = null;
        }
    }

    private void cancel() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dropCapture();
        complete(null);
    }

    /**
     * After this runs, URIs already given to the page for captures no longer resolve, because
     * their files are deleted.
     */
    void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (pending != null) complete(null);
        dropCapture();
        for (File file : captures) if (file.exists()) file.delete();
        captures.clear();
    }

    private void cleanupStaleCaptures() {
        File[] files = CapturePhotoProvider.directory(activity).listFiles();
        if (files == null) return;
        // Only .jpg files last modified more than a day ago are deleted.
        long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".jpg")
                    && file.lastModified() < cutoff) {
                file.delete();
            }
        }
    }
}
