/*
 * Reads a popup menu request from a binary reader in a fixed order: viewId and callbackId as longs,
 * the point x and y as doubles, then the items. The constructor always replaces the default field
 * values.
 */
package app.bridge;

public final class ScreenUpdate {

    public long viewId = 0L;
    public long callbackId = 0L;
    public double x = 0.0;
    public double y = 0.0;
    public byte[] items = new byte[0];

    public ScreenUpdate(BinaryMessageWriter reader) {
        this.viewId = reader.readLong();
        this.callbackId = reader.readLong();
        this.x = reader.readDouble();
        this.y = reader.readDouble();
        this.items = reader.readBytes();
    }
}
