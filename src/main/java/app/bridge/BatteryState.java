/*
 * Battery level (0..1), whether it is charging, and whether power saving is on.
 */
package app.bridge;

public final class BatteryState {
    public double level;
    public boolean charging;
    public boolean powerSave;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeDouble(level);
        writer.writeBoolean(charging);
        writer.writeBoolean(powerSave);
    }
}
