/*
 * Three doubles written as width, height, then density; a reader must use the same order.
 */
package app.bridge;

public final class Point3D {
    public double width;
    public double height;
    public double density;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeDouble(width);
        writer.writeDouble(height);
        writer.writeDouble(density);
    }
}
