/*
 * Mutable holder for one text style run's font settings and its start and end offsets.
 */
package app.bridge;

public final class ParagraphStyle {

    public String family;
    public double size;
    public long weight;
    public boolean italic;
    public double scale;
    public double offset;
    public String text;
    public boolean rtl;
    public long startOffset;
    public long endOffset;
}
