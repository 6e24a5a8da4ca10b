/*
 * Drives downloads through MainActivity's web view. Links handed to its DownloadListener are
 * fetched from a local HTTPS stub with the site's cookie, written into MediaStore Downloads and
 * notified; without a cookie they go to DownloadManager instead. Blobs arrive as begin, chunk and
 * finish messages on the bridge listener, and each reply carries a status. settle drains both
 * controller executors and the main looper twice, and files() reads every Downloads row back
 * together with the bytes captured for its id. A failure shows up as exactly one toast, with the
 * file list left unchanged.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import files.FileNamesKt;
import io.nordera.app.MainActivity;
import io.nordera.app.R;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.HttpsStub;

/** Downloads through MainActivity's web view; MediaStore is Robolectric's FakeMediaProvider. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String SITE = "https://chat.appsite.example";
    private HttpsStub stub;
    private AppWebView web;
    private DownloadController downloads;
    private ContentResolver resolver;
    /**
     * Status messages posted back to the page; post consumes them oldest first.
     */
    private final List<String> replies = new ArrayList<>();
    /**
     * Bytes written per MediaStore row id. setUp registers ids 1 to 19 only.
     */
    private final Map<Long, ByteArrayOutputStream> written = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        web = Robolectric.buildActivity(MainActivity.class).setup().get().web;
        downloads = web.downloads;
        resolver = web.getContext().getContentResolver();
        // FakeMediaProvider keeps the items; their bytes land here, as its openFile needs java.io opened.
        for (long id = 1; id < 20; id++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(id, out);
            shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), out);
        }
        Path folder = Files.createTempDirectory("stub");
        Files.createDirectories(folder.resolve("api/files"));
        Files.write(folder.resolve("api/files/7"), "%PDF-1.4 ten".getBytes());
        stub = new HttpsStub("127.0.0.2", folder);
        // The site's session cookie. With it set, downloads take the in-app HTTPS path; without
        // it, they go to DownloadManager.
        CookieManager.getInstance().setCookie(SITE, "sid=42");
    }

    @After
    public void tearDown() {
        stub.close();
    }

    private void settle() throws Exception {
        // Two rounds, so work that passes from an executor to the looper and back again also
        // finishes. Waiting on an empty task lets everything queued before it run first.
        for (int i = 0; i < 2; i++) {
            downloads.ioExecutor.submit(() -> { }).get();
            downloads.downloadExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void download(String path) throws Exception {
        // Arguments follow DownloadListener's order: URL, user agent, content disposition, MIME
        // type and length.
        shadowOf(web).getDownloadListener().onDownloadStart(SITE + path, "UA", null, null, 0);
        settle();
    }

    /** Each Downloads item as "name [pending] content". */
    private List<String> files() {
        List<String> files = new ArrayList<>();
        String[] columns = {"_id", "_display_name", "is_pending"};
        try (Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, "_id")) {
            while (c.moveToNext()) {
                // A row still marked pending shows "pending" between its name and its bytes.
                files.add(c.getString(1) + (c.getInt(2) == 1 ? " pending " : " ") + written.get(c.getLong(0)));
            }
        }
        return files;
    }

    @Test
    public void httpsDownloadIsStoredPublishedNotifiedAndNamedFree() throws Exception {
        // The start path redirects with 302 to the PDF. Downloading it twice gives the same name
        // from Content-Disposition, so the second copy becomes report (1).pdf.
        stub.redirect("/api/files/start", 302, "/api/files/7");
        stub.header("/api/files/7", "Content-Type", "application/pdf");
        stub.header("/api/files/7", "Content-Disposition", "attachment; filename=\"report.pdf\"");
        download("/api/files/start");
        download("/api/files/start");

        // The cookie is also sent to the redirect target.
        assertEquals("sid=42", stub.requestHeaders("/api/files/7").getFirst("Cookie"));
        assertEquals(List.of("report.pdf %PDF-1.4 ten", "report (1).pdf %PDF-1.4 ten"), files());
        NotificationManager manager = web.getContext().getSystemService(NotificationManager.class);
        // Each saved file posts one notification, and neither download shows a failure toast.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadWithoutCookiesGoesToDownloadManager() throws Exception {
        // Without cookies, the original URL goes to DownloadManager with the title 7.bin, and
        // nothing is written to MediaStore.
        CookieManager.getInstance().removeAllCookies(null);
        download("/api/files/7");
        DownloadManager manager = web.getContext().getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(Uri.parse(SITE + "/api/files/7"), shadowOf(request).getUri());
        assertEquals("7.bin", shadowOf(request).getTitle().toString());
        assertEquals(List.of(), files());
    }

    /**
     * Each failing download must add exactly one toast and leave the list at the one 7.bin saved
     * by the /r1 download.
     */
    private void assertFails(String path) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        download(path);
        assertEquals(path, toasts + 1, ShadowToast.shownToastCount());
        assertEquals(path, List.of("7.bin %PDF-1.4 ten"), files());
    }

    @Test
    public void refusedHttpsDownloadsLeaveNoFile() throws Exception {
        // /r0 to /r5 form a chain. From /r1 it takes five redirects to reach the file, which
        // succeeds; from /r0 it takes six, which is refused.
        for (int i = 0; i < 5; i++) stub.redirect("/r" + i, 301, "/r" + (i + 1));
        stub.redirect("/r5", 307, "/api/files/7");
        download("/r1");
        assertFails("/r0");
        // A redirect to plain http is refused.
        stub.redirect("/plain", 302, "http://chat.appsite.example/api/files/7");
        assertFails("/plain");
        // Served as HTML, the file is refused. The cases after this change further headers on the
        // same path, and each must also fail.
        stub.header("/api/files/7", "Content-Type", "text/html; charset=utf-8");
        assertFails("/api/files/7");
        stub.header("/api/files/7", "Content-Disposition", "inline; filename=attachment.html");
        assertFails("/api/files/7");
        stub.header("/api/files/7", "Content-Length", "999");
        stub.header("/api/files/7", "Content-Disposition", "attachment; filename=a.html");
        assertFails("/api/files/7");
        // The failure toast shows the download_failed string.
        assertEquals(web.getContext().getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileNamesComeFromNameDispositionUrlOrMimeType() {
        // The MIME type is trimmed, lowercased and stripped of parameters. A value without a
        // slash, or null, becomes application/octet-stream.
        assertEquals("application/pdf", FileNamesKt.normalizeMimeType(" Application/PDF; q=1"));
        assertEquals("application/octet-stream", FileNamesKt.normalizeMimeType("pdf"));
        assertEquals("application/octet-stream", FileNamesKt.normalizeMimeType(null));
        String url = SITE + "/api/files/7";
        // An explicit name wins over the disposition and the URL.
        assertEquals("x.png", FileNamesKt.resolveFileName("x.png", url, "attachment; filename=a.txt", "application/pdf", "D"));
        // A UTF-8 percent-encoded filename* wins over the plain filename.
        assertEquals("naïve b.txt", FileNamesKt.resolveFileName("", url,
                "attachment; filename=\"a.txt\"; filename*=UTF-8''na%C3%AFve%20b.txt", "application/pdf", "D"));
        // Backslash escapes inside a quoted filename are undone.
        assertEquals("say \"hi\".txt", FileNamesKt.resolveFileName(null, url, "attachment; filename=\"say \\\"hi\\\".txt\"", "text/plain", "D"));
        // With no name or disposition, the last URL segment gets the MIME type's extension. With
        // no URL either, the fallback D gets .bin.
        assertEquals("7.pdf", FileNamesKt.resolveFileName(null, url, null, "application/pdf", "D"));
        assertEquals("D.bin", FileNamesKt.resolveFileName("", "", null, "application/octet-stream", "D"));
        // reserveName turns "../etc/x?y.pdf" into the flat name _etc_x_y.pdf, numbers a second
        // reservation of the same name, and falls back to Download for a name made only of dots
        // and spaces.
        assertEquals("_etc_x_y.pdf", downloads.store.reserveName("../etc/x?y.pdf"));
        assertEquals("_etc_x_y (1).pdf", downloads.store.reserveName("../etc/x?y.pdf"));
        assertEquals("Download", downloads.store.reserveName(" .. "));
    }

    private JavaScriptReplyProxy proxy() {
        return new JavaScriptReplyProxy() {
            @Override public void postMessage(String message) { replies.add(message); }
            @Override public void postMessage(byte[] message) { }
        };
    }

    private String post(JavaScriptReplyProxy reply, String json) throws Exception {
        // Listener 0 serves as the blob bridge. Messages come from the site origin on the main
        // frame, and the reply is read back as its status field.
        new BridgeMessageListener(web, 0).onPostMessage(web, new WebMessageCompat(json), Uri.parse(SITE), true, reply);
        settle();
        return replies.isEmpty() ? null : new JSONObject(replies.remove(0)).getString("status");
    }

    private static String chunk(int size) {
        return "{\"action\":\"chunk\",\"data\":\"" + Base64.encodeToString(new byte[size], Base64.NO_WRAP) + "\"}";
    }

    private static String begin(long size) {
        return "{\"action\":\"begin\",\"size\":" + size + ",\"mime\":\"text/plain\",\"name\":\"n.txt\"}";
    }

    @Test
    public void blobIsSavedThroughTheBridge() throws Exception {
        JavaScriptReplyProxy reply = proxy();
        // A five-byte session takes one five-byte chunk; after finish the file is complete and the
        // session is cleared.
        assertEquals("saved", post(reply, begin(5)));
        String data = Base64.encodeToString("hello".getBytes(), Base64.NO_WRAP);
        assertEquals("saved", post(reply, "{\"action\":\"chunk\",\"data\":\"" + data + "\"}"));
        assertEquals("saved", post(reply, "{\"action\":\"finish\"}"));
        assertEquals(List.of("n.txt hello"), files());
        assertNull(downloads.session);
        // A nameless blob is saved under the default name with its MIME type's extension.
        assertEquals("saved", post(reply, "{\"action\":\"begin\",\"size\":3,\"mime\":\"image/png\",\"name\":\"\"}"));
        // Three one-byte chunks fill the declared size of 3 exactly.
        for (int i = 0; i < 3; i++) assertEquals("saved", post(reply, chunk(1)));
        assertEquals("saved", post(reply, "{\"action\":\"finish\"}"));
        assertEquals("Download.png", files().get(1).split(" ")[0]);
    }

    @Test
    public void blobRulesRefuseAndDiscard() throws Exception {
        JavaScriptReplyProxy reply = proxy();
        // A negative size, and a size one byte over 1073741824, are refused at begin.
        assertEquals("failed", post(reply, begin(-1)));
        assertEquals("failed", post(reply, begin(1073741825L)));
        // A session refuses an empty chunk, a chunk over 196608 bytes, one over the size, and an
        // early finish; each refusal discards its file.
        String[] bad = {chunk(0), chunk(196609), chunk(4), "{\"action\":\"finish\"}"};
        // Each session first takes a 2-byte chunk. With size 3, the 4-byte chunk goes past the
        // size, and the finish arrives one byte short.
        long[] sizes = {1073741824L, 1073741824L, 3, 3};
        for (int i = 0; i < bad.length; i++) {
            assertEquals("saved", post(reply, begin(sizes[i])));
            assertEquals("saved", post(reply, chunk(2)));
            assertEquals("failed", post(reply, bad[i]));
            assertEquals(List.of(), files());
            assertNull(downloads.session);
        }
        // Another reply's messages are refused and leave the session alone; a page start discards it.
        assertEquals("saved", post(reply, begin(2)));
        JavaScriptReplyProxy other = proxy();
        // Messages from a second reply proxy fail, yet the first session still takes its chunk,
        // leaving one file.
        assertEquals("failed", post(other, chunk(1)));
        assertEquals("failed", post(other, begin(1)));
        assertEquals("saved", post(reply, chunk(1)));
        assertEquals(1, files().size());
        // A page start on the app URL discards the open session and its file, so a later chunk
        // fails.
        shadowOf(web).getWebViewClient().onPageStarted(web, SITE + "/app", null);
        settle();
        assertEquals(List.of(), files());
        assertEquals("failed", post(reply, chunk(1)));
    }
}
