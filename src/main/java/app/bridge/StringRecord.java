/*
 * Reads a record from a binary reader in this order: id, timestamp, text, then two booleans.
 */
package app.bridge;

public final class StringRecord {

    public long id;
    public long timestamp;
    public String text;
    public boolean flagA;
    public boolean flagB;

    public StringRecord (BinaryMessageWriter reader) {
        this.id = reader.readLong();
        this.timestamp = reader.readLong();
        this.text = reader.readString();
        this.flagA = reader.readBoolean();
        this.flagB = reader.readBoolean();
    }
}
