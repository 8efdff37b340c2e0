/*
 * Mutable holder of six doubles with no behaviour; callers set every value.
 */
package app.bridge;

public final class Matrix4 {

    public double ascent;
    public double descent;
    public double xHeight;
    public double underlinePosition;
    public double underlineThickness;
    public double strikeThroughPosition;
}
