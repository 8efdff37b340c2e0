/*
 * Reads a keyed record from a binary reader in a layout chosen by variant. Variant 1 holds a list
 * and an array of boolean flags. Any other variant holds two strings.
 */
package app.bridge;

import java.io.Serializable;

public final class TypedValueRecord {

    public final long id;
    public final Object value;
    public final Serializable extra;

    public TypedValueRecord (BinaryMessageWriter reader, int variant) {
        switch (variant) {
            case 1: {
                this.id = reader.readLong();
                this.value = reader.readList();
                // This second list is read only to move past it.
                reader.readList();
                // Never allocate more flags than bytes remain in the buffer.
                int count = Math.min((int) reader.readCount(), reader.buffer.length - reader.position);
                if (count < 0) {
                    count = 0;
                }
                boolean[] flags = new boolean[count];
                for (int i = 0; i < count; i++) {
                    flags[i] = reader.readBoolean();
                }
                this.extra = flags;
                return;
            }
            default:
                this.id = reader.readLong();
                this.value = reader.readString();
                this.extra = reader.readString();
                return;
        }
    }
}
