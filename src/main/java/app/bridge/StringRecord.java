/*
 * Reads a record from a binary reader in this order: id, pushedId, title, then two booleans.
 */
package app.bridge;

public final class StringRecord {

    public long id;
    public long pushedId;
    public String title;
    public boolean animated;
    public boolean modal;

    public StringRecord (BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.pushedId = reader.readLong();
        this.title = reader.readString();
        this.animated = reader.readBoolean();
        this.modal = reader.readBoolean();
    }
}
