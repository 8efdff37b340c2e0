/*
 * On any real size change of the observed view, asks every tracker in HostBridge.viewsById to send
 * its metrics again. A pure move does nothing.
 */
package app.bridge;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class CarouselRefreshListener implements View.OnLayoutChangeListener {
    @Override
    public final void onLayoutChange(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
            for (Object tracker : HostBridge.viewsById.values()) {
                // Each value must be a non-null PopupLayoutTracker, otherwise the check or the
                // cast throws inside the layout callback.
                Intrinsics.checkNotNullExpressionValue(tracker, "next(...)");
                ((PopupLayoutTracker) tracker).sendMetrics();
            }
        }
    }
}
