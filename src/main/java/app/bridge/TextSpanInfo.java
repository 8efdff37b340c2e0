/*
 * Mutable holder for a font request: a family list, a size, a weight and an italic flag.
 */
package app.bridge;

public final class TextSpanInfo {

    public String family;
    public long weight;
    public double size;
    public boolean italic;
}
