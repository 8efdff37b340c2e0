/*
 * PNG bytes of a clipboard image, read from the clipboard or to be put on it.
 */
package app.bridge;

public final class ImageData {
    public byte[] bytes = new byte[0];

    public ImageData() {
    }

    public ImageData(BinaryMessageWriter reader) {
        this.bytes = reader.readBytes();
    }

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeBytes(bytes);
    }
}
