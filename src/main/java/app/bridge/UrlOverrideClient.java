/*
 * Intercepts every navigation in a WebView. It sends the URL, the host id and the openExternally
 * flag to the native side as a type 26 message, then reads a boolean from any reply. If there is
 * no reply or the reply is false, and openExternally is set, the URL opens through a VIEW intent.
 * The WebView is then destroyed, and its own load is always cancelled.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dev.mygo.MyGoNative;

import kotlin.jvm.internal.Intrinsics;

public final class UrlOverrideClient extends WebViewClient {
    public final WebViewHost host;
    public final boolean openExternally;

    public UrlOverrideClient(WebViewHost webViewHost, boolean openExternally) {
        this.host = webViewHost;
        this.openExternally = openExternally;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Intrinsics.checkNotNullParameter(webView, "v");
        Intrinsics.checkNotNullParameter(webResourceRequest, "r");
        String uri = webResourceRequest.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "toString(...)");
        PopupLayoutTracker tracker = this.host;
        long hostId = tracker.sessionId;
        BinaryMessageWriter binaryMessageWriter = new BinaryMessageWriter();
        binaryMessageWriter.writeType(26L);
        binaryMessageWriter.writeLong(hostId);
        binaryMessageWriter.writeString(uri);
        binaryMessageWriter.writeBoolean(this.openExternally);
        // The native call returns its reply directly; the second argument marks whether this is
        // the main looper's thread.
        byte[] reply = MyGoNative.event(binaryMessageWriter.toByteArray(), Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper()));
        BinaryMessageWriter replyReader = reply != null ? new BinaryMessageWriter(reply) : null;
        // Without a handled reply the URL is handed to an external viewer.
        if ((replyReader == null || !replyReader.readBoolean()) && this.openExternally) {
            try {
                // The current activity is preferred; the host's context serves only when no
                // activity is set.
                Context context = HostBridge.activity;
                if (context == null) {
                    context = tracker.context;
                }
                // Launch failures, such as no app being able to handle the URL, are ignored.
                context.startActivity(new Intent("android.intent.action.VIEW", webResourceRequest.getUrl()));
            } catch (Exception ignored) {
            }
        }
        webView.destroy();
        // Returning true stops WebView from loading the URL itself.
        return true;
    }
}
