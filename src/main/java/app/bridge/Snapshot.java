/*
 * Reads a view id and three string lists, in wire order, from a BinaryMessageWriter and keeps
 * the first and third lists.
 */
package app.bridge;

import java.util.List;

public final class Snapshot {
    public long viewId;
    public List titles;
    public List icons;

    public Snapshot(BinaryMessageWriter reader) {
        this.viewId = reader.readLong();
        this.titles = reader.readStrings();
        // The middle list must still be read so that icons come from the right position.
        reader.readStrings();
        this.icons = reader.readStrings();
    }
}
