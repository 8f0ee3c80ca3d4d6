/*
 * Robolectric tests that drive MainActivity the way WebView would. Each test calls the chrome
 * client's onShowFileChooser with a hand-built FileChooserParams, clicks a dialog item, feeds a
 * result back through the shadow activity, and checks what the page's callback got by reading
 * `answers`. The Types provider, registered under the "other" authority before each test, supplies
 * MIME types for the picked URIs. Other tests call CapturePhotoProvider directly and run the
 * activity's destroy and relaunch to check when capture files are removed.
 */
package cn.obderen.app;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Tests mask an intent's flags with this value, so both read and write grants must be set
     * while any other flags are ignored.
     */
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    /**
     * Each callback call appends one entry, null when the page is given no files, so the index is
     * the order of answers within a test.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ContentResolver resolver;

    @Before
    public void launch() {
        // setup() runs onCreate through onResume, so the WebView already exists and has been told
        // to load the site.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        resolver = activity.getContentResolver();
        ShadowContentResolver.registerProviderInternal("other", new Types());
    }

    @Test
    public void startShowsTheSiteWithTheAppsLabelAndTheme() {
        // Read from the shadow, because no page is fetched under Robolectric.
        assertEquals(MainActivity.SITE_URL, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(webView().getSettings().getJavaScriptEnabled());
        assertEquals("Obderen", activity.getTitle().toString());
        assertEquals("cn.obderen.app:style/ObderenTheme",
                activity.getResources().getResourceName(shadowOf(activity).callGetThemeResId()));
    }

    @Test
    public void dialogOffersFilesOnlyBeyondImagesAndAnswersAnOlderRequest() {
        // Even an accept entry with a leading space and upper case still yields the image-only
        // dialog with two items.
        ShadowAlertDialog images = shadowOf(request(MODE_OPEN, "image/*", " .JPG"));
        assertEquals("添加照片", images.getTitle().toString());
        assertEquals(2, images.getItems().length);
        // Adding a PDF type makes a third item, and this second request while the first is open
        // must answer the first with null.
        ShadowAlertDialog files = shadowOf(request(MODE_OPEN, "image/*", "application/pdf"));
        assertEquals("上传文件", files.getTitle().toString());
        assertEquals("选择文件", files.getItems()[2].toString());
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void cameraShotReachesThePageAndFailedShotsAreDropped() throws Exception {
        // Item 0 starts the camera, whose output URI must come from the app's own authority and
        // also appear in ClipData with both grants.
        IntentForResult shot = choose(0, MODE_OPEN, "image/*");
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.obderen.app.photos", output.getAuthority());
        assertEquals(output, shot.intent.getClipData().getItemAt(0).getUri());
        assertEquals(GRANTS, shot.intent.getFlags() & GRANTS);
        // Writes three bytes through the provider the way a camera app would, so the capture is
        // non-empty when the result comes back with null data.
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, answers.get(0));

        shot = choose(0, MODE_OPEN, "image/*");
        // A cancelled shot gives null and must delete its capture file.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        assertFalse(captureOf(shot).exists());

        // An OK result whose file was never written also gives null, removes the file and shows
        // the expected toast.
        shot = choose(0, MODE_OPEN, "image/*");
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertNull(answers.get(2));
        assertFalse(captureOf(shot).exists());
        assertEquals("文件暂时无法读取，请重新选择。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sourceThatCannotStartAnswersNullAndLeavesNoFile() {
        // With this set, starting an intent that no activity resolves throws, so none of the three
        // sources can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        String[] toasts = {"无法打开相机，可以从相册选择一张照片。", "无法打开相册，请稍后重试。",
                "无法打开文件选择器，请稍后重试。"};
        for (int item = 0; item < toasts.length; item++) {
            assertNull(choose(item, MODE_OPEN, "*/*"));
            assertNull(answers.get(item));
            assertEquals(toasts[item], ShadowToast.getTextOfLatestToast());
        }
        // No capture file may be left behind by the failed camera start.
        assertEquals(0, CapturePhotoProvider.directory(activity).list().length);
    }

    @Test
    public void pickedImagesKeepOnlyOtherProvidersImagesOnce() {
        // Item 1 is the gallery, and multiple mode must add EXTRA_ALLOW_MULTIPLE.
        IntentForResult pick = choose(1, MODE_OPEN_MULTIPLE, "image/*");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri first = Uri.parse("content://other/image/1");
        Uri second = Uri.parse("content://other/image/2");
        // The clip holds first, a PDF, an unknown-type URI, a file: URI, a URI of the app's own
        // provider and second; only first and second must survive, and first, also set as data,
        // must appear once.
        ClipData clip = ClipData.newRawUri("", first);
        for (String uri : new String[]{"content://other/doc", "content://other/raw",
                "file:///sdcard/a.png", "content://cn.obderen.app.photos/image", second.toString()}) {
            clip.addItem(new ClipData.Item(Uri.parse(uri)));
        }
        Intent data = new Intent().setData(first);
        data.setClipData(clip);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{first, second}, answers.get(0));

        // In single mode a PDF picked where images were asked for gives null.
        pick = choose(1, MODE_OPEN, "image/*");
        assertFalse(pick.intent.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://other/doc")));
        assertNull(answers.get(1));
    }

    @Test
    public void pickedFilesAcceptAnyTypeIncludingUnknown() {
        IntentForResult pick = choose(2, MODE_OPEN, ".pdf");
        assertEquals("*/*", pick.intent.getType());
        Uri raw = Uri.parse("content://other/raw");
        // The raw URI has a null type from Types and must still be passed on.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(raw));
        assertArrayEquals(new Uri[]{raw}, answers.get(0));
    }

    @Test
    public void backingOutAnswersNullAndOtherResultsAreIgnored() {
        request(MODE_OPEN, "image/*");
        // A request code the chooser did not issue must not answer the pending callback.
        activity.onActivityResult(0x2000, Activity.RESULT_OK, null);
        assertTrue(answers.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The cancel listener runs on the main looper, so it must be idled before the null answer
        // appears.
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void providerServesOnlyItsLivingCaptures() throws Exception {
        // Calls the provider directly, without the chooser.
        File file = CapturePhotoProvider.createPhoto(activity);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{7, 8, 9});
        }
        Uri uri = CapturePhotoProvider.photoUri(activity, file);
        // Column 0 holds the display name and column 1 the size, 3 for the three bytes written.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo.jpg", row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        // An upper-cased file name and a path with an extra segment must both be refused, with
        // FileNotFoundException and an empty cursor.
        Uri upper = CapturePhotoProvider.photoUri(activity, new File(file.getName().toUpperCase()));
        Uri nested = uri.buildUpon().appendPath(file.getName()).build();
        for (Uri refused : new Uri[]{upper, nested}) {
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(refused));
            assertEquals(0, resolver.query(refused, null, null, null, null).getCount());
        }
        // Once the file is gone the same URI yields an empty cursor.
        assertTrue(file.delete());
        assertEquals(0, resolver.query(uri, null, null, null, null).getCount());
        // Every write operation must throw.
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
    }

    @Test
    public void capturesGoWithTheActivityAndStaleOnesWithTheNextChooser() throws Exception {
        IntentForResult shot = choose(0, MODE_OPEN, "image/*");
        try (OutputStream out = resolver.openOutputStream(shot.intent.getClipData().getItemAt(0).getUri())) {
            out.write(1);
        }
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Two more captures; stale is dated 25 hours back (25 × 60 × 60 × 1000 = 90,000,000 ms).
        File stale = CapturePhotoProvider.createPhoto(activity);
        File fresh = CapturePhotoProvider.createPhoto(activity);
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000));
        // Left pending so that destroying the activity must answer it with null at index 1.
        request(MODE_OPEN, "image/*");
        // Destroying removes even the capture already delivered to the page.
        controller.destroy();
        assertFalse(captureOf(shot).exists());
        assertNull(answers.get(1));
        // A new launch must delete only the capture older than the age limit.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    private WebView webView() {
        // The WebView is the only child of the content frame, as setContentView placed it there.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private AlertDialog request(int mode, String... accept) {
        // Passes answers::add as the page's callback and requires the client to accept the
        // request.
        assertTrue(shadowOf(webView()).getWebChromeClient()
                .onShowFileChooser(webView(), answers::add, new Params(mode, accept)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private IntentForResult choose(int item, int mode, String... accept) {
        shadowOf(request(mode, accept)).clickOnItem(item);
        // Null when no activity was started for result, as in the failed-start test.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private File captureOf(IntentForResult shot) {
        Uri uri = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Rebuilds the capture's file from the last segment of its output URI inside the
        // provider's directory.
        return new File(CapturePhotoProvider.directory(activity), uri.getLastPathSegment());
    }

    /** The page's file input, as WebView hands it to the chrome client. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        /**
         * Only mode and accept types vary; the other getters return fixed values.
         */
        private final int mode;
        private final String[] accept;

        Params(int mode, String[] accept) {
            this.mode = mode;
            this.accept = accept;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return accept; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }

    /** Another app's documents: /image/… are images, /doc a PDF, /raw of unknown type. */
    private static final class Types extends ContentProvider {
        @Override public String getType(Uri uri) {
            // The first path segment selects the type: "image" gives PNG, "doc" gives PDF,
            // anything else null.
            String kind = uri.getPathSegments().get(0);
            return kind.equals("image") ? "image/png" : kind.equals("doc") ? "application/pdf" : null;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
