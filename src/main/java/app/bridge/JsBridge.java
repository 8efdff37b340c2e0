/*
 * Page JavaScript calls these methods, and each one forwards its data to the native side. Async
 * call results and posted text become dispatched messages. Request bodies are stored in
 * RequestRegistry.bodies under an id chosen by the page.
 */
package app.bridge;

import android.os.Looper;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;
import messaging.MessageDispatcher;
import pool.BridgeUtils;

import java.util.concurrent.ConcurrentHashMap;

public final class JsBridge {
    public final WebViewHost host;

    public JsBridge(WebViewHost webViewHost) {
        this.host = webViewHost;
    }

    @JavascriptInterface
    public final void asyncResult(long callId, String result, String error) {
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(error, "error");
        // An error starting with SyntaxError gets an "Uncaught " prefix; every other error passes
        // through unchanged.
        MessageDispatcher.dispatch(
                Looper.myLooper(),
                BridgeUtils.scriptReply(
                        callId,
                        result,
                        error.startsWith("SyntaxError") ? "Uncaught ".concat(error) : error
                )
        );
    }

    @JavascriptInterface
    public final void postMessage(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        long hostId = this.host.sessionId;
        BinaryMessageWriter binaryMessageWriter = new BinaryMessageWriter();
        // The message layout is type 24, then the host id, then the text.
        binaryMessageWriter.writeType(24L);
        binaryMessageWriter.writeLong(hostId);
        binaryMessageWriter.writeString(text);
        MessageDispatcher.dispatch(Looper.myLooper(), binaryMessageWriter.toByteArray());
    }

    @JavascriptInterface
    public final void putBody(String id, String base64) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(base64, "base64");
        ConcurrentHashMap bodies = RequestRegistry.bodies;
        // Once more than 64 bodies are stored, the map is emptied wholesale, dropping any bodies
        // not yet consumed.
        if (bodies.size() > 64) {
            bodies.clear();
        }
        // Flag 2 is Base64.NO_WRAP; malformed input makes decode throw IllegalArgumentException
        // back to the calling script.
        bodies.put(id, Base64.decode(base64, Base64.NO_WRAP));
    }
}
