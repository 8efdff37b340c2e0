/*
 * Reads a record made of an id and a label from a binary reader, in an order that depends on
 * the variant.
 */
package app.bridge;

public final class KeyValueRecord {

    public final long id;
    public final String label;

    public KeyValueRecord (BinaryMessageWriter reader, int variant) {
        switch (variant) {
            case 1:
                this.id = reader.readLong();
                this.label = reader.readString();
                return;
            // Any variant other than 1 has two more strings after the label. They are read and
            // dropped so the reader moves past the whole record.
            default:
                this.id = reader.readLong();
                this.label = reader.readString();
                reader.readString();
                reader.readString();
                return;
        }
    }
}
