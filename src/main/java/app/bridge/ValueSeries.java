/*
 * Holds one numeric series together with its display and state fields. The series maximum is
 * computed once at construction so that isAtMax can compare the entry at index against it. Both
 * state fields start at Insets.NONE, value starts as the empty map and indices starts
 * empty.
 */
package app.bridge;

import androidx.core.graphics.Insets;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ValueSeries {
    public final boolean isInverted;
    public final double threshold;
    public SheetDialog owner;
    public int index;
    public boolean running;
    public boolean ready;
    public final PopupLayoutTracker config;
    public final PageStack source;
    public final double[] values;
    public final boolean isPercent;
    public Insets initialState;
    public Insets state;
    public Object value;
    public int[] indices;
    public final double maxValue;

    public ValueSeries(PopupLayoutTracker config, PageStack source, double[] values, boolean isPercent, boolean isInverted, double threshold) {
        this.config = config;
        this.source = source;
        this.values = values;
        this.isPercent = isPercent;
        this.isInverted = isInverted;
        this.threshold = threshold;
        Insets seriesState = Insets.NONE;
        this.state = seriesState;
        this.initialState = seriesState;
        this.value = MapsKt.emptyMap();
        this.indices = new int[0];
        // Largest value of the series, or 1.0 when the series is empty.
        Double max;
        if (values.length == 0) {
            max = null;
        } else {
            double current = values[0];
            int length = values.length;
            int i = 1;
            int last = length - 1;
            // A one-element series skips the loop, because last is 0; for example, {0.4} gives a
            // maximum of 0.4.
            if (1 <= last) {
                while (true) {
                    current = Math.max(current, values[i]);
                    if (i == last) {
                        break;
                    }
                    i++;
                }
            }
            max = current;
        }
        this.maxValue = max != null ? max.doubleValue() : 1.0;
    }

    public final boolean isAtMax() {
        int index = this.index;
        double[] values = this.values;
        Intrinsics.checkNotNullParameter(values, "<this>");
        Double current;
        if (index >= 0 && index < values.length) {
            current = values[index];
        } else {
            current = null;
        }
        double maxValue = this.maxValue;
        // The comparison allows a 0.005 tolerance, and an index outside the array counts as the
        // maximum. For values {0.2, 0.9, 0.5}: index 1 gives 0.9 ≥ 0.895, which is true; index 2
        // gives 0.5, which is false; index 5 is true. An empty series always returns true.
        return (current != null ? current.doubleValue() : maxValue) >= maxValue - 0.005;
    }
}
