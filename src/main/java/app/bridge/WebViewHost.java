/*
 * A native view that shows a web page. It owns the WebView and wires it: ProxyWebViewClient for
 * page events and requests served by the native side, BridgeChromeClient for windows, console,
 * permissions, title and file chooser, JsBridge as the page's window.mygoAndroid object, and
 * GenericMotionForwarder for scroll events. After each navigation syncState installs
 * RequestRegistry.interceptorScript and the host's selector and permission rules in the page.
 * The file chooser callback and the pending permission request are single slots shared by all
 * pages, since only one can wait on the activity at a time.
 */
package app.bridge;

import android.content.Context;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import messaging.MessageDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class WebViewHost extends PopupLayoutTracker {
    /** The chooser callback waiting for the activity result (request code 28027). */
    public static ValueCallback<Uri[]> fileCallback;
    /** The camera/microphone request waiting for the permission result (request code 28028). */
    public static PermissionRequest permissionRequest;

    public final WebView webView;
    /**
     * Hosts (without ".localhost") whose https requests the native side serves; their subdomains
     * are served too.
     */
    public Set<String> allowedHosts;
    /** Set once the page has drawn its first content. */
    public boolean pageVisible;
    /** When set, hiding the page's overlay pauses the WebView and showing it resumes it. */
    public boolean managesLifecycle = true;
    public String selector = "";
    public List<String> permissionPatterns = new ArrayList<>();
    public List<String> permissions = new ArrayList<>();

    public WebViewHost(Context context, ViewRequest request) {
        super(context, request.id);
        this.allowedHosts = new HashSet<>(request.hosts);
        this.webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // New windows reach BridgeChromeClient.onCreateWindow, with or without a gesture.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setWebViewClient(new ProxyWebViewClient(this));
        webView.setWebChromeClient(new BridgeChromeClient(this));
        // The name the interceptor script and Host's async script wrapper call.
        webView.addJavascriptInterface(new JsBridge(this), "mygoAndroid");
        webView.setOnGenericMotionListener(new GenericMotionForwarder(this));
    }

    @Override
    public View getAnchorView() {
        return webView;
    }

    @Override
    public void applyBackgroundColor(int color) {
        webView.setBackgroundColor(color);
    }

    @Override
    public void release() {
        webView.destroy();
    }

    /** Keeps the selector and hands it to the page as window.mygoSelector. */
    public void applySelector(String selector) {
        this.selector = selector;
        webView.evaluateJavascript(settingsScript(), null);
    }

    /** Keeps the permission rules and hands them to the page as window.mygoPermissionRules. */
    public void setPermissionRules(List<String> patterns, List<String> permissions) {
        this.permissionPatterns = patterns;
        this.permissions = permissions;
        webView.evaluateJavascript(settingsScript(), null);
    }

    public String settingsScript() {
        return "window.mygoSelector = " + JSONObject.quote(selector) + ";\n"
                + "window.mygoPermissionRules = {patterns: " + new JSONArray(permissionPatterns)
                + ", permissions: " + new JSONArray(permissions) + "};\n";
    }

    /**
     * After a navigation: installs the body interceptor (it guards itself against a second run)
     * and the host's settings in the current page, and updates the back callback, which depends
     * on the page's history.
     */
    public static void syncState(WebViewHost host) {
        host.webView.evaluateJavascript(RequestRegistry.interceptorScript + host.settingsScript(), null);
        HostBridge.INSTANCE.updateBackCallback();
    }

    /** Sends the page's current title (type 27, viewId, title). */
    public static void refreshTitle(WebViewHost host) {
        String title = host.webView.getTitle();
        BinaryMessageWriter writer = MessageDispatcher.newMessage(27L, host.sessionId);
        writer.writeString(title == null ? "" : title);
        MessageDispatcher.post(Looper.myLooper(), writer.toByteArray());
    }
}
