/*
 * Mutable holder for a text run with an offset, a scale and a bold flag.
 */
package app.bridge;

public final class TextSpanInfo {

    public String text;
    public long offset;
    public double scale;
    public boolean bold;
}
