/*
 * Returns one shared Paint set up for a CSS-style font family list, size, weight, italic flag and
 * ligature and kerning choices. Typefaces are found first in typefaceFamilies by exact name,
 * choosing the closest weight and style. Otherwise generic names map to system faces, and then
 * Typeface.create is tried. The result is cached by family list, weight and italic. Every call
 * changes and returns the same sharedPaint, so a caller must finish using it before the next call.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.FontStyle;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import androidx.core.math.MathUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class TypefaceCache {

    public static final TypefaceCache instance = new TypefaceCache();

    /**
     * Maps an exact family name to its registered typefaces. A name whose list is empty makes
     * obtainPaint throw NoSuchElementException.
     */
    public static final HashMap<String, ArrayList<Typeface>> typefaceFamilies = new HashMap<>();

    /**
     * Cache key is "families|weight|italic". Size is left out because it is set on the paint on
     * every call.
     */
    public static final HashMap typefaceByKey = new HashMap();

    public static final Paint sharedPaint;

    public static final Lazy fallbackResolver;

    public static Paint obtainPaint(String families, double size, long weight, boolean italic, boolean disableKerning, boolean enableLigatures) {
        StringBuilder sb = new StringBuilder();
        sb.append(families);
        sb.append('|');
        sb.append(weight);
        sb.append('|');
        sb.append(italic);
        String key = sb.toString();
        HashMap cache = typefaceByKey;
        Typeface typeface = (Typeface)cache.get(key);
        if (typeface == null) {
            Typeface resolved = null;
            // Tries each comma-separated family in order and stops at the first that resolves. For
            // "'Inter', serif", Inter is tried first, then serif.
            for (String part : StringsKt.split(families, new char[] {','}, false, 0))
            {
                String trimmed = StringsKt.trim((CharSequence) part).toString();
                char[] quotes = { '\"', '\'' };
                Intrinsics.checkNotNullParameter(trimmed, "<this>");
                // Strip leading and trailing quote characters from the family name.
                int end = trimmed.length() - 1;
                int start = 0;
                boolean startFound = false;
                while(start <= end) {
                    char ch;
                    if (startFound)
                        ch = trimmed.charAt(end);
                    else
                        ch = trimmed.charAt(start);
                    boolean isQuote = false;
                    for (int k = 0; k < 2; k++) {
                        if (ch == quotes[k]) {
                            isQuote = true;
                            break;
                        }
                    }
                    if (startFound) {
                        if (!isQuote)
                            break;
                        end--;
                    } else {
                        if (!isQuote)
                            startFound = true;
                        else
                            start++;
                    }
                }
                // A name made only of quotes collapses to empty. For "''", start moves to 2 past
                // end 1, so the name is "" and maps to SANS_SERIF below.
                String name = trimmed.subSequence(start, end + 1).toString();
                ArrayList candidates = typefaceFamilies.get(name);
                if (candidates != null) {
                    Iterator iterator = candidates.iterator();
                    if (!iterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    Object best = iterator.next();
                    if (iterator.hasNext()) {
                        // Pick the closest weight; a style mismatch costs far more than any weight gap.
                        Typeface first = (Typeface) best;
                        int italicPenalty = first.isItalic() == italic ? 0 : 10000;
                        int firstWeight;
                        if (Build.VERSION.SDK_INT >= 28) {
                            firstWeight = first.getWeight();
                        } else
                            firstWeight = first.isBold() ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
                        int target = (int) weight;
                        // Example with target 500 and italic false: an upright 400 scores 100 and
                        // an italic 700 scores 10200, so the upright face wins.
                        int bestScore = Math.abs(firstWeight - target) + italicPenalty;
                        do {
                            Object next = iterator.next();
                            Typeface candidate = (Typeface)next;
                            int penalty;
                            if (candidate.isItalic() == italic)
                                penalty = 0;
                            else
                                penalty = 10000;
                            int candidateWeight;
                            if (Build.VERSION.SDK_INT >= 28)
                                candidateWeight = candidate.getWeight();
                            else
                                if (candidate.isBold())
                                    candidateWeight = FontStyle.FONT_WEIGHT_BOLD;
                                else
                                    candidateWeight = FontStyle.FONT_WEIGHT_NORMAL;
                            int score = Math.abs(candidateWeight - target) + penalty;
                            // Uses strict greater-than, so on a tie the earlier typeface in the
                            // list is kept.
                            if (bestScore > score) {
                                bestScore = score;
                                best = next;
                            }
                        } while (iterator.hasNext());
                    }
                    resolved = (Typeface)best;
                    if (resolved != null) {
                        break;
                    }
                }
                // Reached when the name is not registered. Generic names are matched without
                // regard to case using the root locale.
                String lowerCase = name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                switch (lowerCase) {
                    case "monospace":
                    case "ui-monospace":
                        // Monospace names use whatever fallbackResolver.getValue() returns, not
                        // Typeface.MONOSPACE.
                        Object lazyValue = fallbackResolver.getValue();
                        Intrinsics.checkNotNullExpressionValue(lazyValue, "getValue(...)");
                        resolved = (Typeface) lazyValue;
                        break;
                    case "sans-serif":
                    case "-apple-system":
                    case "system-ui":
                    case "ui-sans-serif":
                    case "":
                        resolved = Typeface.SANS_SERIF;
                        break;
                    case "serif":
                    case "ui-serif":
                        resolved = Typeface.SERIF;
                        break;
                    default:
                        // Typeface.create falls back to DEFAULT for unknown families.
                        Typeface created = Typeface.create(name, Typeface.NORMAL);
                        // When the create call gives DEFAULT the name is treated as unknown, so
                        // the next family in the list is tried.
                        if (!Intrinsics.areEqual(created, Typeface.DEFAULT))
                            resolved = created;
                        break;
                }
                if (resolved != null) {
                    break;
                }
            }
            // Anything left unresolved becomes SANS_SERIF. On API 28 and later the weight is
            // clamped to 1..1000. Before that only bold and italic style bits are possible, and
            // bold means weight 600 or more, so weight 600 gives bold and 599 does not.
            typeface = Build.VERSION.SDK_INT >= 28 ? Typeface.create(resolved == null ? Typeface.SANS_SERIF : resolved, MathUtils.clamp((int)weight, FontStyle.FONT_WEIGHT_MIN, FontStyle.FONT_WEIGHT_MAX), italic) : Typeface.create(resolved == null ? Typeface.SANS_SERIF : resolved, (weight < 600L ? Typeface.NORMAL : Typeface.BOLD) | (italic ? Typeface.ITALIC : Typeface.NORMAL));
            // The whole cache is dropped once it holds more than 256 entries. It does not evict
            // one at a time.
            if (cache.size() > 256) {
                cache.clear();
            }
            cache.put(key, typeface);
            Intrinsics.checkNotNull(typeface);
        }
        sharedPaint.setTypeface(typeface);
        sharedPaint.setTextSize((float)size);
        String fontFeatureSettings;
        // Ligatures are turned off unless enableLigatures is set, and kerning is turned off when
        // disableKerning is set. Both set gives "'kern' 0". Neither set gives "'liga' 0, 'clig'
        // 0".
        if (enableLigatures && disableKerning) {
            fontFeatureSettings = "'kern' 0";
        } else if (enableLigatures) {
            fontFeatureSettings = "";
        } else if (disableKerning) {
            fontFeatureSettings = "'liga' 0, 'clig' 0, 'kern' 0";
        } else {
            fontFeatureSettings = "'liga' 0, 'clig' 0";
        }
        String current = sharedPaint.getFontFeatureSettings();
        // A null setting counts as empty text. The setter is called only when the value really
        // changes.
        if (!(current != null ? current : "").equals(fontFeatureSettings))
            sharedPaint.setFontFeatureSettings(fontFeatureSettings);
        // The color is reset to white on every call because the shared paint may have been changed by
        // an earlier caller.
        sharedPaint.setColor(Color.WHITE);
        return sharedPaint;
    }
    public static final Rect measureBounds = new Rect();

    public static Paint obtainPaintWithDefaults(String families, double size, long weight, boolean italic, boolean disableKerning, boolean enableLigatures, int flags) {
        // Bit 16 of flags forces kerning on and bit 32 forces ligatures off. With flags 48 both
        // apply, and the settings become "'liga' 0, 'clig' 0".
        return obtainPaint(families, size, weight, italic, (flags & 16) != 0 ? false : disableKerning, (flags & 32) != 0 ? false : enableLigatures);
    }

    public static Bitmap scratchBitmap;

    /**
     * Compares the widths of "i" and "W" at size 100 on a new Paint. The face counts as monospace
     * only when "i" has width and the two widths differ by less than 0.5.
     */
    public static boolean isMonospaceFont(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        paint.setTextSize(100f);
        float iWidth = paint.measureText("i");
        float wWidth = paint.measureText("W");
        return iWidth > 0 && Math.abs(wWidth - iWidth) < 0.5f;
    }

    static {
        sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        // fallbackResolver wraps a ResultTask of kind 2. Its value serves as the face for
        // monospace families.
        fallbackResolver = LazyKt.lazy(new ResultTask(2));
    }
}
