/*
 * Shows or hides a FrameLayout container for a PopupLayoutTracker. When that tracker is a
 * WebViewHost with managesLifecycle set, it also resumes or pauses the WebView to match.
 */
package app.bridge;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class OverlayVisibility {
    public final PopupLayoutTracker host;
    public final FrameLayout container;
    public Rect bounds;
    public Object regions;
    /**
     * Null until the first setVisible call, so that first call always applies, even if the
     * container already has the requested visibility.
     */
    public Boolean visible;

    public OverlayVisibility(PopupLayoutTracker popupLayoutTracker, FrameLayout frameLayout) {
        this.host = popupLayoutTracker;
        this.container = frameLayout;
        this.bounds = new Rect();
        this.regions = CollectionsKt.emptyList();
    }

    public final void setVisible(boolean shown) {
        // Repeating the current state returns early, so onResume or onPause is never called twice
        // in a row from here.
        if (Intrinsics.areEqual(this.visible, Boolean.valueOf(shown))) {
            return;
        }
        this.visible = Boolean.valueOf(shown);
        // A hidden container takes no layout space.
        this.container.setVisibility(shown ? View.VISIBLE : View.GONE);
        WebViewHost webViewHost = this.host instanceof WebViewHost ? (WebViewHost) this.host : null;
        if (webViewHost != null) {
            WebView webView = webViewHost.webView;
            if (webViewHost.managesLifecycle) {
                if (shown) {
                    webView.onResume();
                } else {
                    webView.onPause();
                }
            }
        }
    }
}
