/*
 * The in-app update, run from MainActivity against stubs.HttpsStub as releases.example:
 * the check and its dialog, the download with its digest check, install prompt and fallback, and
 * "later". The release body and digest are built here from the APK file the stub serves.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import androidx.core.content.FileProvider;
import io.nordera.app.MainActivity;
import io.nordera.app.R;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import stubs.HttpsStub;

/**
 * Each test starts a fresh activity against a stub rooted in its own temporary folder, and judges
 * dialogs by comparing shown counts with a count taken earlier in the same test.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The one APK address the stub serves; the release cases below change its host or scheme to
     * check that the updater rejects those.
     */
    private static final String URL = "https://releases.example/files/app.apk";
    /**
     * The folder root is handed to the stub, and the release body and APK are written under it by
     * path.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The download must reproduce exactly these bytes, and the good digest is computed over them.
     */
    private final byte[] apk = "PK\3\4 release build 1.2.0".getBytes();
    private HttpsStub stub;

    /**
     * The APK is written before the stub starts. The FileProvider cache is cleared so that content
     * URIs resolve against this test's cache directory.
     */
    @Before
    public void serve() throws Exception {
        Path root = folder.getRoot().toPath();
        Files.createDirectories(root.resolve("files"));
        Files.write(root.resolve("files/app.apk"), apk);
        stub = new HttpsStub("127.0.0.3", root);
        forgetFileProviderRoots();
    }

    @After
    public void stop() throws Exception {
        // The cache is cleared again after the stub closes, so no roots from this test outlive it.
        stub.close();
        forgetFileProviderRoots();
    }

    /** FileProvider caches each authority's roots statically, past Robolectric's per-test data folder. */
    static void forgetFileProviderRoots() throws Exception {
        // The static field is read by reflection with a null receiver. Emptying the map makes
        // FileProvider build the roots again from the current context on its next use.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static String sha(byte[] bytes) throws Exception {
        // Signum 1 makes the digest a non-negative number, and %064x pads it to 64 lowercase hex
        // digits. A digest that begins 0x00 0x1f therefore prints as "001f…" and not "1f…".
        // Lowercase matters because one case expects an uppercase copy to be refused.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private void release(String body) throws Exception {
        Path file = folder.getRoot().toPath().resolve("api/desktop/release");
        Files.createDirectories(file.getParent());
        // writeString replaces any earlier body, so each later check reads only the newest
        // release.
        Files.writeString(file, body);
    }

    private void release(String version, String url, String sha256) throws Exception {
        release("{\"android\":{\"version\":\"" + version + "\",\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}}");
    }

    /** Lets the update thread finish its work and the main thread show what it posted. */
    private static void settle(MainActivity activity) throws Exception {
        // The first idle runs main-thread work that may hand a check or download to the executor.
        shadowOf(Looper.getMainLooper()).idle();
        // This empty task is awaited with a 30-second limit, so a stuck update thread fails the
        // test with a timeout instead of hanging it.
        activity.updates.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
        // The second idle runs what the update thread posted back, such as showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity launch() throws Exception {
        // setup() runs the activity through resume, and the activity starts its own check, so no
        // explicit startUpdateCheck is needed here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(activity);
        return activity;
    }

    private static void click(MainActivity activity, AlertDialog dialog, int which) throws Exception {
        // A click can start a download on the executor, so each click is followed by a settle.
        dialog.getButton(which).performClick();
        settle(activity);
    }

    private static int shown() {
        // This counts every dialog shown so far in the test, not only the visible ones.
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void newerReleaseShowsDialogOthersNone() throws Exception {
        release("1.2.0", URL, sha(apk));
        MainActivity activity = launch();
        // Taken with the cases below, where 1.1.1 and 1.0.9 show nothing, this expects the
        // installed version to be at least 1.1.1 and below 1.2.0.
        assertTrue(activity.updates.dialog.isShowing());
        SharedPreferences prefs = activity.getSharedPreferences("updates", 0);
        assertTrue(prefs.getLong("last_check_ms", 0) > 0);

        // The field is cleared before the reruns, and each case below is judged only by whether
        // the shown count grows.
        activity.updates.dialog = null;
        int before = shown();
        // The cases are an older or equal version, an uppercase digest, another host and plain
        // http; none may offer an update.
        String[][] none = {
            {"1.1.1", URL, sha(apk)},
            {"1.0.9", URL, sha(apk)},
            {"1.2.0", URL, sha(apk).toUpperCase()},
            {"1.2.0", "https://elsewhere.example/app.apk", sha(apk)},
            {"1.2.0", "http://releases.example/files/app.apk", sha(apk)},
        };
        for (String[] body : none) {
            release(body[0], body[1], body[2]);
            // The timestamp is removed first so that its return proves each check ran even though
            // it showed nothing.
            prefs.edit().remove("last_check_ms").commit();
            MainActivity.startUpdateCheck(activity);
            settle(activity);
            assertEquals(body[0] + " " + body[1] + " " + body[2], before, shown());
            assertTrue(prefs.contains("last_check_ms"));
        }
        // A body that is not JSON still stamps the check time and shows nothing.
        release("not json");
        prefs.edit().remove("last_check_ms").commit();
        MainActivity.startUpdateCheck(activity);
        settle(activity);
        assertTrue(prefs.contains("last_check_ms"));
        assertEquals(before, shown());
    }

    @Test
    public void updateDownloadsVerifiesAndOffersInstall() throws Exception {
        release("1.2.0", URL, sha(apk));
        MainActivity activity = launch();
        // Accepting starts the download into the cache under updates/app-update-<version>.apk.
        click(activity, activity.updates.dialog, AlertDialog.BUTTON_POSITIVE);
        File file = new File(activity.getCacheDir(), "updates/app-update-1.2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // After verification the field holds a second dialog, which offers the install.
        AlertDialog install = activity.updates.dialog;
        assertTrue(install.isShowing());

        click(activity, install, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The content URI uses the io.nordera.app.files authority with the cache-relative path.
        // The read grant lets the installer open the file.
        assertEquals("content://io.nordera.app.files/updates/app-update-1.2.0.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void wrongDigestDeletesAndFailedDownloadFallsBack() throws Exception {
        // The digest belongs to other bytes, so verification of the downloaded file must fail.
        release("1.2.0", URL, sha("another build".getBytes()));
        MainActivity activity = launch();
        click(activity, activity.updates.dialog, AlertDialog.BUTTON_POSITIVE);
        int before = shown();
        // A failed check deletes the file and leaves no dialog held.
        assertFalse(new File(activity.getCacheDir(), "updates/app-update-1.2.0.apk").exists());
        assertNull(activity.updates.dialog);

        // No file exists at this path under the root, so the download fails.
        String missing = "https://releases.example/files/missing.apk";
        release("1.2.0", missing, sha(apk));
        MainActivity.startUpdateCheck(activity);
        settle(activity);
        click(activity, activity.updates.dialog, AlertDialog.BUTTON_POSITIVE);
        // Two new dialogs appear: the update offer from the rerun check, then the fallback.
        assertEquals(before + 2, shown());
        AlertDialog fallback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.download_failed), shadowOf(fallback).getMessage().toString());
        // Earlier started activities are cleared, so the next one read is the fallback's.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, fallback, AlertDialog.BUTTON_POSITIVE);
        // The fallback's positive button opens the release URL itself, so the update can still be
        // fetched outside the app.
        assertEquals(missing, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void laterRecordsVersionAndSkipsIt() throws Exception {
        release("1.2.0", URL, sha(apk));
        MainActivity activity = launch();
        // The negative button is "later"; it stores the offered version as dismissed_version.
        click(activity, activity.updates.dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("1.2.0", activity.getSharedPreferences("updates", 0).getString("dismissed_version", null));
        assertNull(activity.updates.dialog);

        int before = shown();
        MainActivity.startUpdateCheck(activity);
        settle(activity);
        // Checking the same dismissed version again shows nothing.
        assertEquals(before, shown());

        // A newer version than the dismissed one is offered again.
        release("1.3.0", URL, sha(apk));
        MainActivity.startUpdateCheck(activity);
        settle(activity);
        assertTrue(activity.updates.dialog.isShowing());
    }
}
