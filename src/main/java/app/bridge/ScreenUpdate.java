/*
 * Reads a popup menu request from a binary reader in a fixed order: viewId and callbackId as longs,
 * the point x and y as doubles, then the items.
 */
package app.bridge;

public final class ScreenUpdate {

    public long viewId;
    public long callbackId;
    public double x;
    public double y;
    public byte[] items;

    public ScreenUpdate(BinaryMessageWriter reader) {
        this.viewId = reader.readLong();
        this.callbackId = reader.readLong();
        this.x = reader.readDouble();
        this.y = reader.readDouble();
        this.items = reader.readBytes();
    }
}
