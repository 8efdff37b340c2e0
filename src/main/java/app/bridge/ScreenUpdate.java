/*
 * Reads a region update from a binary reader in a fixed order: x and y as longs, then width and
 * height as doubles, then a byte payload. The constructor always replaces the default field
 * values.
 */
package app.bridge;

public final class ScreenUpdate {

    public long x = 0L;
    public long y = 0L;
    public double width = 0.0;
    public double height = 0.0;
    public byte[] payload = new byte[0];

    public ScreenUpdate(BinaryMessageWriter reader) {
        this.x = reader.readLong();
        this.y = reader.readLong();
        this.width = reader.readDouble();
        this.height = reader.readDouble();
        this.payload = reader.readBytes();
    }
}
