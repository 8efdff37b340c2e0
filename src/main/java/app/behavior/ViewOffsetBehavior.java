/*
 * Lays out a CoordinatorLayout child through an overridable default step. It then records the
 * child's resulting top and left in a ViewOffsetHelper and moves the view by the difference
 * between its current and recorded positions. The helper is created lazily on the first layout and
 * reused by every later layout pass.
 */
package app.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior;

public abstract class ViewOffsetBehavior extends Behavior<View> {
    public ViewOffsetHelper offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        layoutChildDefault(parent, child, layoutDirection);
        // Created once and kept, so it stays bound to the first child this behavior lays out.
        if (offsetHelper == null) {
            offsetHelper = new ViewOffsetHelper(child);
        }
        ViewOffsetHelper helper = offsetHelper;
        View layoutView = helper.view;
        helper.layoutTop = layoutView.getTop();
        helper.layoutLeft = layoutView.getLeft();

        View offsetView = helper.view;
        // layoutTop was just read from this same view, so the difference is zero: a top of 120
        // recorded as 120 gives 0 - (120 - 120) = 0, and the left offset works out the same way.
        int topOffset = 0 - (offsetView.getTop() - helper.layoutTop);
        offsetView.offsetTopAndBottom(topOffset);
        offsetView.offsetLeftAndRight(0 - (offsetView.getLeft() - helper.layoutLeft));
        return true;
    }

    public void layoutChildDefault(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
    }
}
