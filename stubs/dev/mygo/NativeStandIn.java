/*
 * STAND-IN for the native (Go) library, which does not exist here. Under Robolectric this shadow
 * takes the place of MyGoNative's external functions (registered in robolectric.properties). It
 * keeps every message the host sends with its decoded tag, answers with the replies that a test
 * or the start queued for that tag (else what the app callback answers, else null). For each
 * surface it is given it hands out a new window handle, standing for the device's native window,
 * and it records the handles released. It is not the app's logic.
 */
package dev.mygo;

import app.bridge.BinaryMessageWriter;
import android.view.Surface;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MyGoNative.class)
public class NativeStandIn {
    /** One message from the host: its bytes, its tag, and whether it came on the main thread. */
    public static final class Message {
        public final byte[] bytes;
        public final long tag;
        public final boolean onMain;

        Message(byte[] bytes, boolean onMain) {
            this.bytes = bytes;
            this.onMain = onMain;
            this.tag = bytes.length == 0 ? -1 : new BinaryMessageWriter(bytes).readVarint();
        }

        /** A reader placed after the tag. */
        public BinaryMessageWriter fields() {
            BinaryMessageWriter reader = new BinaryMessageWriter(bytes);
            reader.readVarint();
            return reader;
        }
    }

    public static final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    public static final List<Long> acquiredWindows = Collections.synchronizedList(new ArrayList<>());
    public static final List<Long> releasedWindows = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Long, ArrayDeque<byte[]>> replies = new HashMap<>();
    /** The app the stand-in plays: called for each message that has no queued reply. */
    public static Function<Message, byte[]> app;

    /** Queues the reply to the next message with this tag. */
    public static synchronized void reply(long tag, byte[] bytes) {
        replies.computeIfAbsent(tag, t -> new ArrayDeque<>()).add(bytes);
    }

    /** The messages received with this tag, oldest first. */
    public static List<Message> withTag(long tag) {
        List<Message> found = new ArrayList<>();
        synchronized (messages) {
            for (Message m : messages) if (m.tag == tag) found.add(m);
        }
        return found;
    }

    /** One operation as the native side encodes it: the opcode, then each field written as its type is. */
    public static BinaryMessageWriter operation(long opcode, Object... fields) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeOpcode(opcode);
        for (Object f : fields) {
            if (f instanceof Boolean) w.writeBoolean((Boolean) f);
            else if (f instanceof String) w.writeString((String) f);
            else if (f instanceof Double) w.writeDouble((Double) f);
            else if (f instanceof List) w.writeList((List<?>) f);
            else if (f instanceof byte[]) w.writeBytes((byte[]) f);
            else w.writeLong(((Number) f).longValue());
        }
        return w;
    }

    /** Host.call of one operation, as the native side calls it; the reply as a reader, or null. */
    public static BinaryMessageWriter call(long opcode, Object... fields) {
        byte[] reply = Host.call(operation(opcode, fields).toByteArray());
        return reply == null ? null : new BinaryMessageWriter(reply);
    }

    /** The fields of the last message with this tag. */
    public static BinaryMessageWriter last(long tag) {
        List<Message> found = withTag(tag);
        return found.get(found.size() - 1).fields();
    }

    @Implementation
    protected static byte[] event(byte[] bytes, boolean onMain) {
        Message message = new Message(bytes, onMain);
        messages.add(message);
        synchronized (NativeStandIn.class) {
            ArrayDeque<byte[]> queued = replies.get(message.tag);
            if (queued != null && !queued.isEmpty()) return queued.poll();
        }
        Function<Message, byte[]> answer = app;
        return answer == null ? null : answer.apply(message);
    }

    /** A new handle for each surface, numbered from 1001 so that it stands apart from view ids. */
    @Implementation
    protected static long acquireNativeWindow(Surface surface) {
        synchronized (acquiredWindows) {
            long handle = 1001 + acquiredWindows.size();
            acquiredWindows.add(handle);
            return handle;
        }
    }

    @Implementation
    protected static void releaseNativeWindow(long handle) {
        releasedWindows.add(handle);
    }

    @Resetter
    public static synchronized void reset() {
        messages.clear();
        acquiredWindows.clear();
        releasedWindows.clear();
        replies.clear();
        app = null;
    }
}
