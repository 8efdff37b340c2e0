/*
 * Encoders shared by the bridge classes.
 */
package pool;

import app.bridge.BinaryMessageWriter;
import messaging.MessageDispatcher;

public final class BridgeUtils {
    private BridgeUtils() {
    }

    /**
     * The answer to an async script request (type 33): the request id, the result text and the
     * error text, one of which is empty.
     */
    public static byte[] scriptReply(long requestId, String result, String error) {
        BinaryMessageWriter writer = MessageDispatcher.newMessage(33L, requestId);
        writer.writeString(result);
        writer.writeString(error);
        return writer.toByteArray();
    }
}
