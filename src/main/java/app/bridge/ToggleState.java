/*
 * Serializes the toggle fields to a writer in a fixed order. The slot between visible and locked
 * is always written as false.
 */
package app.bridge;

public final class ToggleState {

    public boolean enabled;
    public long count;
    public boolean visible;

    public boolean locked;
    public double scale;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBoolean(enabled);
        writer.writeLong(count);
        writer.writeBoolean(visible);
        // This slot has no field and is always false.
        writer.writeBoolean(false);
        writer.writeBoolean(locked);
        writer.writeDouble(scale);
    }
}
