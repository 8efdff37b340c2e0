/*
 * A one-string record: the request that carries a single string (theme mode, file path, haptic
 * name) or the reply that is a single string, usually an error text that is empty on success.
 * kind tells the users apart; it is not written.
 */
package androidx.emoji2.text;

import app.bridge.BinaryMessageWriter;

public final class r_2 {
    public final int kind;
    public String b;

    public r_2(int kind) {
        this.kind = kind;
        this.b = "";
    }

    public r_2(BinaryMessageWriter reader, int kind) {
        this.kind = kind;
        this.b = reader.readString();
    }

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeString(b);
    }

    public final void c(BinaryMessageWriter writer) {
        writeTo(writer);
    }
}
