/*
 * Reads a timestamp and three string lists, in wire order, from a BinaryMessageWriter and keeps
 * the first and third lists.
 */
package app.bridge;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class Snapshot {
    public long timestamp = 0;
    public List names = CollectionsKt.emptyList();
    public List keys = CollectionsKt.emptyList();

    public Snapshot(BinaryMessageWriter binaryMessageWriter) {
        this.timestamp = binaryMessageWriter.readLong();
        this.names = binaryMessageWriter.readStrings();
        // The middle list must still be read so that keys come from the right position.
        binaryMessageWriter.readStrings();
        this.keys = binaryMessageWriter.readStrings();
    }
}
