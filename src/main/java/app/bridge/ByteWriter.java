/*
 * Appends longs and length-prefixed strings to a growable byte array, with position marking the
 * end of the data written so far.
 */
package app.bridge;

import java.util.Arrays;

public final class ByteWriter {

    public byte[] buffer;
    public int position;

    // Little-endian encoding.
    public final void writeLong(long value) {
        this.ensureCapacity(8);

        for(int i = 0; i < 8; ++i) {
            // Byte i holds bits 8i to 8i+7, so 0x0102 is written as 02 01 followed by six zero
            // bytes.
            this.buffer[this.position + i] = (byte)((int)(value >>> i * 8));
        }

        this.position += 8;
    }

    /**
     * Grows to at least twice the current length, or to the exact size needed if that is larger.
     * Example: length 16, position 12, extra 8 needs 20, so the buffer becomes 32 bytes. buffer
     * must be non-null before the first write.
     */
    public final void ensureCapacity(int extra) {
        byte[] current = this.buffer;
        if (this.position + extra > current.length) {
            current = Arrays.copyOf(current, Math.max(current.length * 2, this.position + extra));
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(current, "copyOf(...)");
            this.buffer = current;
        }

    }

    public final void writeString(String value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, "v");
        byte[] bytes = value.getBytes(kotlin.text.Charsets.UTF_8);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        // The prefix counts encoded bytes, not characters, so it can differ from value.length().
        this.writeLong((long)bytes.length);
        this.ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, this.buffer, this.position, bytes.length);
        this.position += bytes.length;
    }
}
