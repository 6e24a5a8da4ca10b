/*
 * Builds MainActivity under Robolectric and drives the web view it creates through the clients
 * that Robolectric's shadows hand back. Each check covers what a callback decides for a URL and
 * what side effect follows: an outside activity started, a DownloadManager request, a status bar
 * colour, a destroyed popup, or an evaluated script. JUnit runs setUp before each test, so every
 * test gets a fresh activity. Helpers build requests and read back the started intent and the
 * activity's failedUrl field, and UrlRules is also called directly to pin down how it classifies
 * and rewrites URLs.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import androidx.webkit.WebMessageCompat;
import io.nordera.app.MainActivity;
import java.net.URI;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The main WebView as MainActivity builds it: its clients, URL rules and bridges. */
@RunWith(RobolectricTestRunner.class)
public class AppWebViewTest {
    /**
     * The in-app page URL, which UrlRules classifies as INTERNAL. Several checks append a query to
     * it so their calls can be told apart.
     */
    static final String APP = "https://chat.appsite.example/app";
    MainActivity activity;
    AppWebView web;
    WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.getWeb$app_directRelease();
        // The client the activity installed; tests call its callbacks directly instead of loading
        // pages.
        client = shadowOf(web).getWebViewClient();
    }

    /**
     * A fixed request for the client callbacks: never a redirect, always with a gesture and with
     * no headers, so only the URL, frame and method change between calls.
     */
    static WebResourceRequest req(String url, boolean mainFrame, String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The URL LinkHandler sent out of the app, if any. */
    String opened() {
        // getNextStartedActivity consumes the intent, so each call sees only what was started
        // since the previous call; null means nothing was sent out.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    String failedUrl() {
        // Read by reflection; holds the main-frame URL of the last load failure the activity
        // recorded.
        return ReflectionHelpers.getField(activity, "failedUrl");
    }

    @Test
    public void pageRulesRouteBlockAndReport() throws Exception {
        // The app URL stays in the web view, returning false and starting nothing. An outside host
        // and a non-app path on the app host, such as pricing, are both handed out as an intent.
        assertFalse(client.shouldOverrideUrlLoading(web, req(APP, true, "GET")));
        assertNull(opened());
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://example.org/a", true, "GET")));
        assertEquals("https://example.org/a", opened());
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://chat.appsite.example/pricing", true, "GET")));
        assertEquals("https://chat.appsite.example/pricing", opened());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String file = "https://chat.appsite.example/api/files/x";
        assertTrue(client.shouldOverrideUrlLoading(web, req(file, true, "GET")));
        // Waits on an empty task submitted to ioExecutor, so the work queued by the file link runs
        // before DownloadManager is inspected.
        web.downloads.ioExecutor.submit(() -> {}).get();
        ShadowDownloadManager downloads = shadowOf(activity.getApplicationContext().getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(file, shadowOf(downloads.getRequest(0)).getUri().toString());
        assertNull(opened());

        // pageGeneration moves only when a page starts on an app URL: a null or outside URL leaves
        // it as it is, and APP raises it by one.
        int generation = web.downloads.pageGeneration;
        client.onPageStarted(web, null, null);
        client.onPageStarted(web, "https://example.org/", null);
        assertEquals(generation, web.downloads.pageGeneration);
        client.onPageStarted(web, APP, null);
        assertEquals(generation + 1, web.downloads.pageGeneration);

        // A file URL gets the empty blocked response, whose stream returns -1 on the first read.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, req("file:///etc/hosts", false, "GET"));
        assertEquals(-1, blocked.getData().read());
        // A non-null answer means the client served the request itself: content URLs, a main-frame
        // outside page and a POST to the billing orders path. The GET to that same path returns
        // null, which lets the web view load it normally.
        assertNotNull(client.shouldInterceptRequest(web, req("content://x/y", false, "GET")));
        assertNotNull(client.shouldInterceptRequest(web, req("https://example.org/", true, "GET")));
        assertNotNull(client.shouldInterceptRequest(web, req("https://chat.appsite.example/api/billing/orders/", false, "POST")));
        assertNull(client.shouldInterceptRequest(web, req("https://chat.appsite.example/api/billing/orders/", false, "GET")));

        // Only main-frame failures are recorded: a subframe error and a main-frame 204 leave
        // failedUrl null, while a 503 and a main-frame network error set it to their URL.
        client.onReceivedError(web, req(APP + "?sub", false, "GET"), null);
        client.onReceivedHttpError(web, req(APP + "?204", true, "GET"), new WebResourceResponse("text/html", "utf-8", 204, "No Content", null, null));
        assertNull(failedUrl());
        client.onReceivedHttpError(web, req(APP + "?503", true, "GET"), new WebResourceResponse("text/html", "utf-8", 503, "Busy", null, null));
        assertEquals(APP + "?503", failedUrl());
        client.onReceivedError(web, req(APP + "?err", true, "GET"), null);
        assertEquals(APP + "?err", failedUrl());
        boolean[] backToSafety = {false};
        // A Safe Browsing hit on the main frame goes back to safety with reporting on, and is
        // recorded as a failed URL.
        client.onSafeBrowsingHit(web, req(APP + "?bad", true, "GET"), 0, new SafeBrowsingResponse() {
            public void showInterstitial(boolean allowReporting) {}
            public void proceed(boolean report) {}
            public void backToSafety(boolean report) { backToSafety[0] = report; }
        });
        assertTrue(backToSafety[0]);
        assertEquals(APP + "?bad", failedUrl());
        // Returning true tells the system the app handled the lost renderer; the activity marks
        // this in rendererCrashed.
        assertTrue(client.onRenderProcessGone(web, null));
        assertTrue(activity.rendererCrashed);
    }

    @Test
    public void urlRules() {
        assertEquals(UrlKind.INTERNAL, UrlRules.classify(APP));
        assertEquals(UrlKind.EXTERNAL, UrlRules.classify("https://example.org/"));
        assertEquals(UrlKind.EXTERNAL, UrlRules.classify("https://chat.appsite.example/login?x=1&why=pay"));
        assertEquals(UrlKind.DOWNLOAD, UrlRules.classify("https://chat.appsite.example/api/files/x"));
        // BLOCKED covers plain http on the app host, a path with a dot-dot segment, and a host
        // that only looks like the app's. A login URL carrying why=pay counts as EXTERNAL.
        assertEquals(UrlKind.BLOCKED, UrlRules.classify("http://chat.appsite.example/app"));
        assertEquals(UrlKind.BLOCKED, UrlRules.classify("https://chat.appsite.example/app/../x"));
        assertEquals(UrlKind.BLOCKED, UrlRules.classify("https://appsite-example.test/"));
        // A studio path on the other host moves into APP's fragment, and its query goes before the
        // fragment: /studio?x=1 becomes /app?x=1#studio. An /app URL keeps its own fragment, and
        // an unrelated host gives null.
        assertEquals("https://chat.appsite.example/app?x=1#studio", UrlRules.toInternalStudioUrl("https://appsite.example/studio?x=1"));
        assertEquals("https://chat.appsite.example/app#a", UrlRules.toInternalStudioUrl("https://appsite.example/app#a"));
        assertNull(UrlRules.toInternalStudioUrl("https://example.org/"));
        // Only paid=1 counts as a paid return; paid=0 is false.
        assertTrue(UrlRules.isPaidReturn(APP + "?a=1&paid=1"));
        assertFalse(UrlRules.isPaidReturn(APP + "?a=1&paid=0"));
        // The host of a bare origin URL comes back in lower case; APP, which has a path, gives
        // null.
        assertEquals("chat.appsite.example", UrlRules.originOf("https://Chat.AppSite.example/"));
        assertNull(UrlRules.originOf(APP));
        URI query = URI.create("https://x.test/?a=1&b=b+c&c");
        // queryParam decodes + as a space, and gives an empty string both for a key with no value
        // (c) and for an absent key (d).
        assertEquals("b c", UrlRules.queryParam(query, "b"));
        assertEquals("", UrlRules.queryParam(query, "c"));
        assertEquals("", UrlRules.queryParam(query, "d"));
        // As the app uses it: a studio link on the other host opens inside the app.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://appsite.example/studio/video", true, "GET")));
        // The main view loads APP with the studio path as its fragment, so studio/video becomes
        // #studio/video.
        assertEquals(APP + "#studio/video", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void themeBridgeTakesOnlyDarkOrLightFromTheApp() {
        // Built with 1, this listener acts as the theme bridge here; only the message text and the
        // sender decide the status bar colour.
        BridgeMessageListener theme = new BridgeMessageListener(web, 1);
        Uri origin = Uri.parse("https://chat.appsite.example");
        theme.onPostMessage(web, new WebMessageCompat("light"), origin, true, null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        // Each of these is ignored, so the bar stays white: a message from another WebView, one
        // from an outside origin, one with the main-frame flag false, and the capitalised "Dark".
        // Only an exact lowercase value from the app frame counts.
        theme.onPostMessage(new WebView(activity), new WebMessageCompat("dark"), origin, true, null);
        theme.onPostMessage(web, new WebMessageCompat("dark"), Uri.parse("https://example.org"), true, null);
        theme.onPostMessage(web, new WebMessageCompat("dark"), origin, false, null);
        theme.onPostMessage(web, new WebMessageCompat("Dark"), origin, true, null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        theme.onPostMessage(web, new WebMessageCompat("dark"), origin, true, null);
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
    }

    /**
     * Set by popupMessage so a test can read the popup view that the chrome client placed into the
     * transport.
     */
    WebView.WebViewTransport transport;

    Message popupMessage() {
        // onCreateWindow takes a Message whose obj is the transport; the handler on the main
        // looper lets that message be sent.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport = web.new WebViewTransport();
        return message;
    }

    @Test
    public void popupsAreGatedRoutedAndTimedOut() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A popup is refused without a user gesture (the third argument) and when opened from a
        // WebView other than the app's; with both conditions met, it is accepted.
        assertFalse(chrome.onCreateWindow(web, false, false, popupMessage()));
        assertFalse(chrome.onCreateWindow(new WebView(activity), false, true, popupMessage()));
        assertTrue(chrome.onCreateWindow(web, false, true, popupMessage()));
        WebView popup = transport.getWebView();
        assertTrue(web.activeViews.contains(popup));
        WebViewClient navigation = shadowOf(popup).getWebViewClient();
        // The popup's first navigation is taken over: the URL loads in the main view, and the
        // popup leaves activeViews and is destroyed.
        assertTrue(navigation.shouldOverrideUrlLoading(popup, req(APP + "?from=popup", true, "GET")));
        assertEquals(APP + "?from=popup", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.activeViews.contains(popup));
        assertTrue(shadowOf(popup).wasDestroyCalled());

        assertTrue(chrome.onCreateWindow(web, false, true, popupMessage()));
        popup = transport.getWebView();
        // A popup that never navigates is closed by a timer after 4900 ms and by 5100 ms: still
        // listed after 4900, then removed and destroyed 200 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(web.activeViews.contains(popup));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(web.activeViews.contains(popup));
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void pageScriptsRunOnlyOnAppPages() {
        ShadowWebView shadow = shadowOf(web);
        // Document-start scripts are reported unsupported here, so startScript is evaluated from
        // the page callbacks, as the checks below show.
        assertFalse(web.documentStartSupported);
        assertTrue(web.startScript.startsWith("window.__serpentAndroidPayMode = \"external\";\n"));
        // The start script runs on commit only for app URLs, and runs again on onPageFinished,
        // replacing the "0" evaluated in between.
        client.onPageCommitVisible(web, "https://example.org/");
        assertNotEquals(web.startScript, shadow.getLastEvaluatedJavascript());
        client.onPageCommitVisible(web, APP);
        assertEquals(web.startScript, shadow.getLastEvaluatedJavascript());
        web.evaluateJavascript("0", null);
        client.onPageFinished(web, APP);
        assertEquals(web.startScript, shadow.getLastEvaluatedJavascript());

        // A blank token is dropped. Other tokens go in as a quoted string literal with the quote
        // escaped, as t"1 shows.
        web.dispatchPushToken(" ");
        assertEquals(web.startScript, shadow.getLastEvaluatedJavascript());
        web.dispatchPushToken("t\"1");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("__serpentAndroidPushToken(\"t\\\"1\")"));
        web.refreshSession();
        assertTrue(shadow.getLastEvaluatedJavascript().contains("SerpentSession"));

        // After an outside URL loads, neither the token nor the session refresh evaluates
        // anything, so the manual "0" stays last.
        web.loadUrl("https://example.org/");
        web.evaluateJavascript("0", null);
        web.dispatchPushToken("t");
        web.refreshSession();
        assertEquals("0", shadow.getLastEvaluatedJavascript());
        // A new view that shares the downloads controller but has no page loaded evaluates nothing
        // at all.
        AppWebView blank = new AppWebView(activity, web.downloads);
        blank.dispatchPushToken("t");
        blank.refreshSession();
        assertNull(shadowOf(blank).getLastEvaluatedJavascript());
    }
}
