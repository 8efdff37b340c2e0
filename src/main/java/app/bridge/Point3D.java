/*
 * Three doubles written as x, y, then z; a reader must use the same order.
 */
package app.bridge;

public final class Point3D {
    public double x;
    public double y;
    public double z;

    public final void writeTo(BinaryMessageWriter writer) {
        writer.writeDouble(x);
        writer.writeDouble(y);
        writer.writeDouble(z);
    }
}
