/*
 * When the dialog shows, moves the bottom sheet to the state selected by the series' current
 * index. It then posts follow-up work for that series to the container's queue.
 */
package app.bridge;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class BottomSheetShowListener implements DialogInterface.OnShowListener {
    public final BottomSheetBehavior behavior;
    public final ValueSeries series;
    public final LinearLayout container;

    public BottomSheetShowListener(BottomSheetBehavior behavior, ValueSeries series, LinearLayout container) {
        this.behavior = behavior;
        this.series = series;
        this.container = container;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        int[] states;
        int selected;
        states = series.indexToState;
        selected = series.index;
        // An index outside the states array falls back to STATE_EXPANDED; for example, index -1
        // or an index equal to the array length both pick STATE_EXPANDED.
        this.behavior.setState(selected >= 0 && selected < states.length ? states[selected] : BottomSheetBehavior.STATE_EXPANDED);
        // Posting runs this work after the show callback has returned.
        container.post(new AfterLayoutTask(9, series));
    }
}
