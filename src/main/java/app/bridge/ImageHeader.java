/*
 * Mutable holder for a rendered text image's size, left and top edges, coloured flag and pixel bytes.
 */
package app.bridge;

public final class ImageHeader {

    public long width;
    public long height;
    public long left;
    public boolean colored;
    public long top;
    public byte[] pixels;
}
