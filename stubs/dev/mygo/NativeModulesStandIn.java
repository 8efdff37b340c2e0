/*
 * STAND-IN for the native (Go) side of native modules, which does not exist here. Under
 * Robolectric this shadow takes the place of Native's external functions (registered in
 * robolectric.properties): send records every call with its arguments and answers with the reply
 * a test queued for its code (else null); buffer hands out a heap buffer per invoke and address.
 * It is not the app's logic.
 */
package dev.mygo;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Native.class)
public class NativeModulesStandIn {
    /** One call of Native.send: its arguments as the host passed them. */
    public static final class Call {
        public final long invoke;
        public final long code;
        public final long arg;
        public final byte[] data;

        Call(long invoke, long code, long arg, byte[] data) {
            this.invoke = invoke;
            this.code = code;
            this.arg = arg;
            this.data = data;
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    private static final Map<Long, ArrayDeque<byte[]>> replies = new HashMap<>();
    private static final Map<String, ByteBuffer> buffers = new HashMap<>();

    /** Queues the reply to the next send with this code. */
    public static synchronized void reply(long code, byte[] bytes) {
        replies.computeIfAbsent(code, c -> new ArrayDeque<>()).add(bytes);
    }

    @Implementation
    protected static synchronized ByteBuffer buffer(long invoke, long address) {
        return buffers.computeIfAbsent(invoke + ":" + address, k -> ByteBuffer.allocate(4096));
    }

    @Implementation
    protected static byte[] send(long invoke, long code, long arg, byte[] data) {
        calls.add(new Call(invoke, code, arg, data));
        synchronized (NativeModulesStandIn.class) {
            ArrayDeque<byte[]> queued = replies.get(code);
            return queued == null ? null : queued.poll();
        }
    }

    @Resetter
    public static synchronized void reset() {
        calls.clear();
        replies.clear();
        buffers.clear();
    }
}
