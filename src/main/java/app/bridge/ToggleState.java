/*
 * Serializes the toggle fields to a writer in a fixed order. The slot between reduceMotion and highContrast
 * is always written as false.
 */
package app.bridge;

public final class ToggleState {

    public boolean darkMode;
    public long accentColor;
    public boolean reduceMotion;

    public boolean highContrast;
    public double fontScale;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBoolean(darkMode);
        writer.writeLong(accentColor);
        writer.writeBoolean(reduceMotion);
        // This slot has no field and is always false.
        writer.writeBoolean(false);
        writer.writeBoolean(highContrast);
        writer.writeDouble(fontScale);
    }
}
