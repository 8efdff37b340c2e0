/*
 * Reads a record of id, number and payload from a binary reader. The payload is a string for
 * variant 1 and a list for every other variant.
 */
package app.bridge;

public final class IdValueRecord {

    public final long id;
    public final long number;
    public final Object payload;

    public IdValueRecord (BinaryMessageWriter reader, int variant) {
        switch (variant) {
            case 1:
                this.id = reader.readLong();
                this.number = reader.readLong();
                this.payload = reader.readString();
                return;
            default:
                this.id = reader.readLong();
                this.number = reader.readLong();
                this.payload = reader.readList();
                return;
        }
    }
}
