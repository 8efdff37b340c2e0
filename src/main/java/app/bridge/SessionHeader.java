/*
 * Decodes a header from a BinaryMessageWriter in a fixed order: tab host id, view id, title, one
 * discarded string, then the icon bytes.
 */
package app.bridge;

public final class SessionHeader {
    public long tabHostId;
    public long viewId;
    public String title;
    public byte[] icon;

    public SessionHeader(BinaryMessageWriter reader) {
        this.tabHostId = reader.readLong();
        this.viewId = reader.readLong();
        this.title = reader.readString();
        // Read only to move past it; the value is not kept.
        reader.readString();
        this.icon = reader.readBytes();
    }
}
