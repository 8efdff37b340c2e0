/*
 * Checks the result of an evaluated script. When the result is not "1", it sends an error reply
 * for callbackId on the current thread's message dispatcher.
 */
package app.bridge;

import android.os.Looper;
import android.webkit.ValueCallback;

import messaging.MessageDispatcher;
import pool.BridgeUtils;

public final class ScriptResultCallback implements ValueCallback<String> {

    public final long callbackId;

    public ScriptResultCallback(long callbackId) {
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(String result) {
        // The result is compared with "1" through Intrinsics.areEqual. Any other value is treated as a
        // failure to compile.
        if (!kotlin.jvm.internal.Intrinsics.areEqual(result, "1")) {
            byte[] bytes = BridgeUtils.scriptReply(
                callbackId, "", "SyntaxError: the script does not compile");
            MessageDispatcher.send(Looper.myLooper(), bytes);
        }
    }

}
