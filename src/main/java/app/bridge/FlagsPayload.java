/*
 * Writes first and then second as booleans, so a reader must take them in that order.
 */
package app.bridge;

public final class FlagsPayload {
    public boolean first;
    public boolean second;

    public final void writeTo(BinaryMessageWriter binaryMessageWriter) {
        binaryMessageWriter.writeBoolean(this.first);
        binaryMessageWriter.writeBoolean(this.second);
    }
}
