/*
 * Decodes a descriptor from a BinaryMessageWriter in a fixed order: a long id, one discarded
 * string, title, message, detail, a button list and two longs.
 */
package app.bridge;

import java.util.List;

public final class SessionDescriptor {
    public long id;
    public String title;
    public String message;
    public String detail;
    public List buttons;
    public long cancelIndex;
    public long updatedAt;

    /**
     * If a read throws partway, the constructor fails, so no half-filled object is returned.
     */
    public SessionDescriptor(BinaryMessageWriter reader) {
        this.id = reader.readLong();
        // Read only to move past it; the value is not kept.
        reader.readString();
        this.title = reader.readString();
        this.message = reader.readString();
        this.detail = reader.readString();
        this.buttons = reader.readList();
        this.cancelIndex = reader.readLong();
        this.updatedAt = reader.readLong();
    }
}
