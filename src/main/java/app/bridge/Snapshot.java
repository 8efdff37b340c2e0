/*
 * Reads a view id and three string lists, in wire order, from a BinaryMessageWriter and keeps
 * the first and third lists.
 */
package app.bridge;

import kotlin.collections.CollectionsKt;

import java.util.List;

public final class Snapshot {
    public long viewId = 0;
    public List titles = CollectionsKt.emptyList();
    public List icons = CollectionsKt.emptyList();

    public Snapshot(BinaryMessageWriter binaryMessageWriter) {
        this.viewId = binaryMessageWriter.readLong();
        this.titles = binaryMessageWriter.readStrings();
        // The middle list must still be read so that icons come from the right position.
        binaryMessageWriter.readStrings();
        this.icons = binaryMessageWriter.readStrings();
    }
}
