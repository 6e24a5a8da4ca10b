/*
 * Handles the WebView's browser-chrome requests: pop-up windows, fullscreen custom views,
 * microphone permission prompts and file choosers, and gates most of them on the current page
 * being an allowed URL. A pop-up is allowed only from a user gesture and gets a fresh WebView with
 * file and content access turned off. That view is tracked in host.activeViews and driven by a
 * NavigationClient, and an UpdateTask for it is posted 5000 ms later. Permission requests and
 * their cancellations go straight to the activity.
 */
package app.webview;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import util.UrlUtils;

public final class AppChromeClient extends WebChromeClient {
    public final AppWebView host;

    public AppChromeClient(AppWebView host) {
        this.host = host;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false refuses the window, so WebView opens no pop-up.
        if (!isUserGesture) return false;
        if (!UrlUtils.isAllowedUrl(view.getUrl())) return false;
        AppWebView host = this.host;
        WebView.WebViewTransport transport = (WebView.WebViewTransport) (resultMsg.obj instanceof WebView.WebViewTransport ? resultMsg.obj : null);
        if (transport == null) {
            return false;
        }
        WebView popup = new WebView(host.activity);
        host.activeViews.add(popup);
        WebSettings popupSettings = popup.getSettings();
        popupSettings.setAllowFileAccess(false);
        popupSettings.setAllowContentAccess(false);
        popup.setWebViewClient(new NavigationClient(host, popup));
        // The transport must carry the new view before sendToTarget hands the message back to
        // WebView, which then loads the pop-up content into that view.
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        host.postDelayed(new UpdateTask(host, popup, 3), 5000L);
        return true;
    }

    @Override
    public void onHideCustomView() {
        host.activity.exitFullscreen$app_directRelease();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        host.activity.requestMicrophone$app_directRelease(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        host.activity.cancelMicrophone$app_directRelease(request);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (view == null || callback == null) {
            // Whenever the view is refused, onCustomViewHidden is still called so the page's
            // fullscreen request does not stay open.
            if (callback != null) callback.onCustomViewHidden();
            return;
        }
        if (!UrlUtils.isAllowedUrl(host.getUrl())) {
            callback.onCustomViewHidden();
            return;
        }
        host.activity.enterFullscreen$app_directRelease(view, callback);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        if (!UrlUtils.isAllowedUrl(view.getUrl())) {
            // Delivering null cancels the chooser; returning true is needed because WebView
            // expects exactly one onReceiveValue call once true is returned.
            callback.onReceiveValue(null);
            return true;
        }
        return host.activity.chooseFile$app_directRelease(params, callback);
    }
}
