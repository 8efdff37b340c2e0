/*
 * The request of HostBridge.readSecret: two strings that, joined by a NUL, name the stored secret.
 */
package androidx.activity;

import app.bridge.BinaryMessageWriter;

public final class y_2 {
    public String b;
    public String c;

    public y_2(BinaryMessageWriter reader) {
        this.b = reader.readString();
        this.c = reader.readString();
    }
}
