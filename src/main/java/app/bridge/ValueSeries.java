/*
 * Holds one numeric series together with its display and state fields. The series maximum is
 * computed once at construction so that isAtMax can compare the entry at index against it. Both
 * inset fields start at Insets.NONE, stateToIndex starts as the empty map and indexToState starts
 * empty.
 */
package app.bridge;

import androidx.core.graphics.Insets;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ValueSeries {
    public final boolean undismissable;
    public final double cornerRadius;
    public SheetDialog dialog;
    public int index;
    public boolean removed;
    public boolean dismissing;
    public final PopupLayoutTracker page;
    public final PageStack stack;
    public final double[] values;
    public final boolean large;
    public Insets safeInsets;
    public Insets imeInsets;
    public Object stateToIndex;
    public int[] indexToState;
    public final double maxValue;

    public ValueSeries(PopupLayoutTracker page, PageStack stack, double[] values, boolean large, boolean undismissable, double cornerRadius) {
        this.page = page;
        this.stack = stack;
        this.values = values;
        this.large = large;
        this.undismissable = undismissable;
        this.cornerRadius = cornerRadius;
        Insets none = Insets.NONE;
        this.imeInsets = none;
        this.safeInsets = none;
        this.stateToIndex = MapsKt.emptyMap();
        this.indexToState = new int[0];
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
