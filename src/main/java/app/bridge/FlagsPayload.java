/*
 * Writes connected and then metered as booleans, so a reader must take them in that order.
 */
package app.bridge;

public final class FlagsPayload {
    public boolean connected;
    public boolean metered;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBoolean(this.connected);
        writer.writeBoolean(this.metered);
    }
}
