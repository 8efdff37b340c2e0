/*
 * Sends messages to the native side. dispatch and send hand the bytes to MyGoNative.event at once,
 * on the calling thread, flagged as on the main thread when the given looper is the main one; post
 * queues them on the given looper's handler (at once on a thread without one), so the caller goes
 * on before the native side reads them. The builders start a message with its tag and an id.
 */
package messaging;

import android.os.Handler;
import android.os.Looper;
import app.bridge.BinaryMessageWriter;
import dev.mygo.MyGoNative;

public final class MessageDispatcher {
    private MessageDispatcher() {
    }

    public static byte[] dispatch(Looper looper, byte[] bytes) {
        return MyGoNative.event(bytes, looper == Looper.getMainLooper());
    }

    public static void send(Looper looper, byte[] bytes) {
        dispatch(looper, bytes);
    }

    public static void post(Looper looper, byte[] bytes) {
        if (looper == null) dispatch(null, bytes);
        else new Handler(looper).post(() -> dispatch(looper, bytes));
    }

    /** A writer with the tag and the id already written. */
    public static BinaryMessageWriter newMessage(long tag, long id) {
        BinaryMessageWriter writer = new BinaryMessageWriter();
        writer.writeTag(tag);
        writer.writeLong(id);
        return writer;
    }

    public static BinaryMessageWriter createMessage(long tag, long id) {
        return newMessage(tag, id);
    }

    public static BinaryMessageWriter create(long tag, long id) {
        return newMessage(tag, id);
    }

    public static BinaryMessageWriter newRequest(long tag, long id) {
        return newMessage(tag, id);
    }

    /** The prefix followed by the value, as in "Status 418". */
    public static String describe(String prefix, int value) {
        return prefix + value;
    }
}
