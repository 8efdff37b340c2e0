/*
 * A secret read back: its bytes, whether it was stored, and an error text (empty when none).
 */
package app.bridge;

public final class SecretResult {
    public byte[] value = new byte[0];
    public boolean found;
    public String error = "";

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBytes(value);
        writer.writeBoolean(found);
        writer.writeString(error);
    }
}
