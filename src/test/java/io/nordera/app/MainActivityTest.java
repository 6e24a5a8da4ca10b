/*
 * Drives MainActivity under Robolectric through link routing, outgoing links, the back chain,
 * fullscreen video, microphone requests, page state and system-bar theming. start() builds the
 * activity, optionally with a VIEW link, runs it through resume and idles the main looper so
 * posted loads land. web() exposes the ShadowWebView, whose last loaded URL and last evaluated
 * script with its callback are what most assertions read. Tests call the activity's hooks such as
 * pageStarted$app_directRelease directly, not through WebView clients.
 */
package io.nordera.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.view.WindowInsetsControllerCompat;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the page loaded when a launch carries no usable internal link.
     */
    static final String HOME = "https://chat.appsite.example/app";

    static ActivityController<MainActivity> start(String viewUrl) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null viewUrl gives a plain launch; otherwise the intent carries the link as a VIEW
        // action.
        if (viewUrl != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(viewUrl));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.web);
    }

    @Test
    public void startShowsTheWebViewAndLoadsHomeOrTheInternalViewLink() {
        MainActivity activity = start(null).get();
        assertTrue(activity.web.isAttachedToWindow());
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        // A link on appsite.example becomes HOME with its path as the fragment, so /studio/video
        // becomes #studio/video.
        assertEquals("https://chat.appsite.example/app#studio/video",
                web(start("https://appsite.example/studio/video").get()).getLastLoadedUrl());
        // A link to an unknown host is not loaded; home is loaded instead.
        assertEquals(HOME, web(start("https://elsewhere.example/x").get()).getLastLoadedUrl());
        // an app link to either internal host, tapped in another app, reaches MainActivity
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://appsite.example/studio/video"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // This resolves only if the installed intent filters route a browsable link on the
        // internal host to MainActivity.
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // a VIEW intent to the running activity (a notification tap) loads its link too
        ActivityController<MainActivity> controller = start(null);
        // newIntent delivers the link to the running instance instead of creating a new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.appsite.example/app#settings")));
        ShadowLooper.idleMainLooper();
        assertEquals("https://chat.appsite.example/app#settings", web(controller.get()).getLastLoadedUrl());
        // a dark-mode switch or a split screen keeps the activity and its page: nothing reloads
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        // The changes cover night mode, width and screen layout, standing for a dark-mode switch
        // and a split screen.
        config.screenWidthDp = config.smallestScreenWidthDp = 200;
        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL | Configuration.SCREENLAYOUT_LONG_NO;
        MainActivity before = controller.get();
        // assertSame holds only if the activity handles these changes itself instead of being
        // recreated.
        assertSame(before, controller.configurationChange(config).get());
        assertEquals("https://chat.appsite.example/app#settings", web(before).getLastLoadedUrl());
    }

    @Test
    public void linksOutGoToACustomTabABrowserOrTheToastAndInternalLinksLoad() {
        MainActivity activity = start(null).get();
        activity.openInternal(HOME + "#models");
        assertEquals(HOME + "#models", web(activity).getLastLoadedUrl());
        String url = "https://elsewhere.example/page";
        // With activity checking on, startActivity throws when nothing resolves, so openExternal
        // must catch that and show the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.openExternal(url); // no browser at all
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // a browser without Custom Tabs: a VIEW intent that only browsers may take
        ComponentName browserApp = new ComponentName("org.browser", "org.browser.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(browserApp);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        // The filter takes VIEW intents for http and https under the default category.
        pm.addIntentFilterForActivity(browserApp, view);
        activity.openExternal(url);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, browser.getDataString());
        // The selector restricts the choice to apps in the browser category, so another app's link
        // filter cannot take the URL.
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        // the default browser offers Custom Tabs: a custom tab in that browser
        ComponentName tabs = new ComponentName("org.browser", "org.browser.Tabs");
        pm.addServiceIfNotPresent(tabs);
        // A custom-tabs service in the browser's package makes openExternal build a tab aimed at
        // that package.
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        activity.openExternal(url);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, tab.getDataString());
        assertEquals("org.browser", tab.getPackage());
        // EXTRA_SESSION marks the intent as a Custom Tabs launch rather than a plain VIEW intent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void backAsksThePageThenHistoryThenEscapeThenMovesTheTaskBack() {
        MainActivity activity = start(null).get();
        ShadowWebView web = web(activity);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back first asks the page through a script. Its callback decides the next step.
        assertTrue(web.getLastEvaluatedJavascript().contains("serpent:back"));
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        activity.getOnBackPressedDispatcher().onBackPressed(); // pending: ignored
        // While an answer is pending, further back presses evaluate nothing new.
        assertSame(first, web.getLastEvaluatedJavascriptCallback());
        web.setCanGoBack(true);
        // The page answers "false" and history exists, so the web view goes back once.
        first.onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // With no history, a refusal leads to a second script that sends Escape.
        assertTrue(web.getLastEvaluatedJavascript().contains("Escape"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        // A refusal of Escape as well ends the chain by moving the task back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // the page handles it: nothing else happens and back works again
        activity.getOnBackPressedDispatcher().onBackPressed();
        ValueCallback<String> handled = web.getLastEvaluatedJavascriptCallback();
        handled.onReceiveValue("true");
        activity.getOnBackPressedDispatcher().onBackPressed();
        // After a "true" answer the pending state resets, so the next back evaluates a new script
        // while history stays untouched.
        assertNotSame(handled, web.getLastEvaluatedJavascriptCallback());
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void fullscreenViewCoversThePageUntilExitOrBack() {
        MainActivity activity = start(null).get();
        int[] hidden = {0};
        // The callback counts how often the activity reports the custom view as hidden.
        WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
        View video = new View(activity);
        activity.enterFullscreen$app_directRelease(video, callback);
        // The video is added to the web view's own parent and hides the page, which keeps its
        // state.
        assertSame(activity.web.getParent(), video.getParent());
        assertEquals(View.INVISIBLE, activity.web.getVisibility());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        assertEquals(1, hidden[0]);
        // Back is used up by closing the video and never reaches the page script.
        assertNull(web(activity).getLastEvaluatedJavascript()); // back only closed the video
        activity.enterFullscreen$app_directRelease(video, callback);
        // exitFullscreen does the same teardown, so the hidden count reaches 2.
        activity.exitFullscreen$app_directRelease();
        assertNull(video.getParent());
        assertEquals(2, hidden[0]);
    }

    /**
     * A permission request that always asks for audio capture from the given origin and records
     * each grant or deny in order.
     */
    static class Request extends PermissionRequest {
        final String origin;
        final List<String> answers = new ArrayList<>();
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
        @Override public void deny() { answers.add("deny"); }
    }

    @Test
    public void microphoneIsAskedForGrantedToInternalPagesAndDroppedOnPageStart() {
        MainActivity activity = start(null).get();
        Request outside = new Request("https://elsewhere.example/");
        // An external origin is denied at once without any prompt.
        activity.requestMicrophone$app_directRelease(outside);
        assertEquals(List.of("deny"), outside.answers);
        Request page = new Request("https://chat.appsite.example/");
        activity.requestMicrophone$app_directRelease(page);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // An internal origin prompts for RECORD_AUDIO and leaves the request unanswered until the
        // result arrives.
        assertTrue(page.answers.isEmpty());
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A result of 0 is PERMISSION_GRANTED, so the request is granted with its resources.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), page.answers);
        // a request waiting for the answer is denied when the next page starts
        shadowOf(activity).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Request waiting = new Request("https://chat.appsite.example/");
        activity.requestMicrophone$app_directRelease(waiting);
        // denyMicrophone, the page-start hook, denies the request still waiting.
        activity.denyMicrophone$app_directRelease();
        assertEquals(List.of("deny"), waiting.answers);
    }

    @Test
    public void pageStateRetriesFailedPagesRefreshesOnResumeSendsTheTokenAndRecreatesAfterRendererLoss() {
        ActivityController<MainActivity> controller = start(null);
        MainActivity activity = controller.get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
        // Capabilities without INTERNET make the active network count as offline.
        NetworkCapabilities offline = ShadowNetworkCapabilities.newInstance();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), offline);
        // The activity registered the first network callback, so it receives the onLost and
        // onAvailable calls below.
        ConnectivityManager.NetworkCallback watcher = shadowOf(cm).getNetworkCallbacks().iterator().next();
        String failed = HOME + "#new";
        activity.pageStarted$app_directRelease(failed);
        activity.pageFailed$app_directRelease(failed);
        watcher.onLost(cm.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        // The last load is still HOME, so losing the network retries nothing.
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        shadowOf(offline).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        watcher.onAvailable(cm.getActiveNetwork());
        ShadowLooper.idleMainLooper();
        // Once the network has INTERNET again, the failed page is loaded once more.
        assertEquals(failed, web(activity).getLastLoadedUrl());
        controller.pause().resume();
        // Resuming evaluates a script containing SerpentSession, which refreshes the page session.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("SerpentSession"));
        // a loaded internal page gets the saved push token; a stopped load with nothing behind shows home
        activity.getSharedPreferences("serpent_push", 0).edit().putString("fcm_token", "tok-1").commit();
        activity.pageCommitted$app_directRelease(failed);
        ShadowLooper.idleMainLooper();
        // After a commit of an internal page, the saved token is sent through a posted script, so
        // the looper must idle first.
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("serpent:push-token"));
        activity.pageBlocked$app_directRelease();
        // A blocked load with nothing behind it falls back to HOME.
        assertEquals(HOME, web(activity).getLastLoadedUrl());
        activity.rendererGone$app_directRelease();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.rendererCrashed);
        assertTrue(web(activity).wasDestroyCalled());
        // Losing the renderer marks the crash, destroys the web view and recreates the activity,
        // so the controller now holds a new instance.
        assertNotSame(activity, controller.get());
    }

    @Test
    public void webThemeSetsTheSystemBars() {
        MainActivity activity = start(null).get();
        WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(activity.getWindow(), activity.getWindow().getDecorView());
        activity.applyWebTheme$app_directRelease(true);
        // A dark theme gives a black status bar with light-coloured icons, so the light-appearance
        // flag is off.
        assertEquals(Color.BLACK, activity.getWindow().getStatusBarColor());
        assertFalse(bars.isAppearanceLightStatusBars());
        activity.applyWebTheme$app_directRelease(false);
        // A light theme gives a white navigation bar with dark icons.
        assertEquals(Color.WHITE, activity.getWindow().getNavigationBarColor());
        assertTrue(bars.isAppearanceLightNavigationBars());
    }
}
