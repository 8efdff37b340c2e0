/*
 * Orders the candidate system fonts of the monospace search (ResultTask): the weight nearest to
 * regular (400) is tried first, so a bold or thin mono face is taken only when no regular one
 * qualifies.
 */
package app.bridge;

import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;

import java.util.Comparator;

public final class FontComparator implements Comparator<Object> {
    public final int kind;

    public FontComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        return Integer.compare(Math.abs(((Font) a).getStyle().getWeight() - FontStyle.FONT_WEIGHT_NORMAL), Math.abs(((Font) b).getStyle().getWeight() - FontStyle.FONT_WEIGHT_NORMAL));
    }
}
