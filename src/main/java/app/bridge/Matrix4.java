/*
 * Mutable holder of six doubles with no behaviour; callers set every value.
 */
package app.bridge;

public final class Matrix4 {

    public double m00;
    public double m01;
    public double m10;
    public double m11;
    public double tx;
    public double ty;
}
