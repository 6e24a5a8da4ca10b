/*
 * Exercises the chooser that MainActivity opens for a page's file input. A dialog offers sources:
 * item 0 launches the document picker and item 2 the camera, and the result goes back to the page
 * through the callback given to chooseFile. The tests check the intents built from the accept
 * types and mode, and which returned URIs are passed on. They also check how photo files in the
 * cache camera folder are cleaned up, and the null answer plus toast when an action cannot start.
 */
package app.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import io.nordera.app.MainActivity;
import io.nordera.app.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The file chooser opened by MainActivity.chooseFile, one test per job. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private MainActivity activity;
    /**
     * The cache subfolder the camera photos go in; tests prepare it or list it directly.
     */
    private File cameraDir;
    /**
     * Last value and call count of the page callback; a null answer still counts as a call.
     */
    private Uri[] answer;
    private int answers;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cameraDir = new File(activity.getCacheDir(), "camera");
    }

    /** Asks like a page would, picks dialog item `item` and returns the intent it launched. */
    private Intent choose(String accept, int mode, int item) {
        assertTrue(activity.chooseFile$app_directRelease(params(accept, mode), v -> { answer = v; answers++; }));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // The intent that the chosen item started for a result.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static FileChooserParams params(String accept, int mode) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[]{accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void documentsPickerAnswersOnlyOtherAppsContentUris() {
        Intent picker = choose("image/*,.pdf", FileChooserParams.MODE_OPEN_MULTIPLE, 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A second request while this one is open is refused with null.
        Uri[][] second = {new Uri[0]};
        // A second request while the picker is open is refused, and its callback gets null.
        activity.chooseFile$app_directRelease(params("", FileChooserParams.MODE_OPEN), v -> second[0] = v);
        assertNull(second[0]);

        // Of the five returned URIs only a and b are passed on. Content URIs of the app's own file
        // provider, with or without a user prefix, and the file URI are all dropped.
        Uri a = Uri.parse("content://com.example.docs/document/1");
        Uri b = Uri.parse("content://com.example.media/image/2");
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(Uri.parse("content://io.nordera.app.files/camera/x.jpg")));
        clip.addItem(new ClipData.Item(Uri.parse("content://0@io.nordera.app.files/camera/y.jpg")));
        clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/z.pdf")));
        clip.addItem(new ClipData.Item(b));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{a, b}, answer);

        // A single .pdf type is set as the intent type. The cancel then answers null, which makes
        // two answers in this test.
        picker = choose(".pdf", FileChooserParams.MODE_OPEN, 0);
        assertEquals("application/pdf", picker.getType());
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answer);
        assertEquals(2, answers);
    }

    @Test
    public void cameraAnswersTheFileProviderUriOfANonEmptyPhoto() throws Exception {
        assertTrue(cameraDir.mkdirs());
        // A photo dated two days back is deleted when the camera is chosen, leaving only the new
        // photo file.
        File old = new File(cameraDir, "old.jpg");
        assertTrue(old.createNewFile() && old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));

        Intent capture = choose("image/*", FileChooserParams.MODE_OPEN, 2);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertFalse(old.exists());
        File[] photos = cameraDir.listFiles();
        assertEquals(1, photos.length);
        // EXTRA_OUTPUT is the file provider URI of the new photo. Once the photo holds a byte, OK
        // answers with that URI.
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("content://io.nordera.app.files/camera/" + photos[0].getName(), String.valueOf(out));
        Files.write(photos[0].toPath(), new byte[]{1});
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, answer);

        // OK with an empty file, then a cancel: null, and the photo file is gone.
        for (int code : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            capture = choose("image/*", FileChooserParams.MODE_OPEN, 2);
            // The photo file is found by the URI's last path segment.
            File photo = new File(cameraDir, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment());
            assertTrue(photo.exists());
            shadowOf(activity).receiveResult(capture, code, null);
            assertNull(answer);
            assertFalse(photo.exists());
        }
    }

    @Test
    public void failingActionAnswersNullWithAToast() throws Exception {
        // A plain file where the camera folder goes makes the photo file impossible to create.
        assertTrue(cameraDir.createNewFile());
        // Choosing the camera then answers null at once, starts no activity and shows the
        // file_picker_unavailable toast.
        assertTrue(activity.chooseFile$app_directRelease(params("image/*", FileChooserParams.MODE_OPEN), v -> { answer = v; answers++; }));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(1, answers);
        assertNull(answer);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.file_picker_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
