/*
 * Mutable holder for one image frame's size, stride, keyframe flag, timestamp and pixel bytes.
 */
package app.bridge;

public final class ImageHeader {

    public long width;
    public long height;
    public long stride;
    public boolean keyframe;
    public long timestamp;
    public byte[] pixels;
}
