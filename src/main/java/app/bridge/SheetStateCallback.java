/*
 * Follows a sheet's behaviour: when it settles in one of the snap states, the series' index
 * becomes the snap point recorded for that state (ValueSeries.stateToIndex maps state to snap index).
 */
package app.bridge;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.Map;

public final class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    public final int kind;
    public final ValueSeries series;

    public SheetStateCallback(int kind, ValueSeries series) {
        this.kind = kind;
        this.series = series;
    }

    @Override
    public final void onStateChanged(View bottomSheet, int newState) {
        // Dragging, settling and hidden are not snap states and leave the index as it was.
        Object index = ((Map) series.stateToIndex).get(newState);
        if (index != null) series.index = (Integer) index;
    }

    @Override
    public final void onSlide(View bottomSheet, float slideOffset) {
    }
}
