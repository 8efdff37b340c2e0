/*
 * A one-string record: the request that carries a single string (theme mode, file path, haptic
 * name) or the reply that is a single string, usually an error text that is empty on success.
 * kind tells the users apart; it is not written.
 */
package app.bridge;

public final class TextRecord {
    public final int kind;
    public String text;

    public TextRecord(int kind) {
        this.kind = kind;
        this.text = "";
    }

    public TextRecord(BinaryMessageWriter reader, int kind) {
        this.kind = kind;
        this.text = reader.readString();
    }

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeString(text);
    }
}
