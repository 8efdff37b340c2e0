/*
 * The secret to store: service and account name it, value is the secret's bytes.
 */
package androidx.emoji2.text;

import app.bridge.BinaryMessageWriter;

public final class t_2 {
    public final String b;
    public final String c;
    public final byte[] d;

    public t_2(BinaryMessageWriter reader) {
        this.b = reader.readString();
        this.c = reader.readString();
        this.d = reader.readBytes();
    }
}
