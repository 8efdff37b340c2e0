/*
 * One layout-change listener whose behaviour is picked by kind. Kind 0 forwards every layout pass
 * to a PopupLayoutTracker's metrics. Kind 1 reacts only to real size changes of a carousel. Any
 * other kind refreshes an anchored panel's badge and may grow its content view to fit the frame
 * view plus margins. The target must match the kind, since it is cast without a check.
 */
package app.bridge;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.badge.BadgeDrawable;
import panel.AnchoredPanel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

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
        // A target whose type does not match the kind throws ClassCastException here.
        switch (this.kind) {
            case 0:
                ((PopupLayoutTracker) target).sendMetrics();
                return;
            case 1:
                CarouselLayoutManager carouselLayoutManager = (CarouselLayoutManager) target;
                // Only width or height changes count; a pure move keeps both differences equal and
                // does nothing.
                if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                    // Posting defers the work until after this layout callback has returned.
                    view.post(new AfterLayoutTask(14, carouselLayoutManager));
                    return;
                }
                return;
            default:
                AnchoredPanel anchoredPanel = (AnchoredPanel) target;
                View contentView = anchoredPanel.contentView;
                View anchorView = anchoredPanel.anchorView;
                // The badge is re-bounded only while the anchor is shown.
                if (anchorView.getVisibility() == View.VISIBLE) {
                    BadgeDrawable anchorBadge = anchoredPanel.badge;
                    if (anchorBadge != null) {
                        Rect rect = new Rect();
                        anchorView.getDrawingRect(rect);
                        anchorBadge.setBounds(rect);
                        anchorBadge.updateBadgeCoordinates(anchorView, (android.widget.FrameLayout) null);
                    }
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) anchoredPanel.frameView.getLayoutParams();
                // For example, a 200x80 frame with 8 px margins on every side yields a width of
                // 216 and a height of 96.
                int width = (right - left) + layoutParams.rightMargin + layoutParams.leftMargin;
                int height = (bottom - top) + layoutParams.topMargin + layoutParams.bottomMargin;
                // Resizing happens only in sizing mode 1 with a requested width of WRAP_CONTENT. In
                // every other case the badge update above is the only effect.
                if (anchoredPanel.sizingMode != 1 || anchoredPanel.requestedWidth != FrameLayout.LayoutParams.WRAP_CONTENT) {
                    return;
                }
                FrameLayout.LayoutParams contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                boolean changed = false;
                if (anchoredPanel.requestedWidth == FrameLayout.LayoutParams.WRAP_CONTENT && contentView.getMeasuredWidth() != width) {
                    // The width is at least the frame width, otherwise the smaller of maxWidth and
                    // the panel width minus both edge margins. For example, 216, maxWidth 400,
                    // panel 360 and edgeMargin 16 give max(216, min(400, 328)) = 328.
                    contentParams.width = Math.max(width, Math.min(anchoredPanel.maxWidth, anchoredPanel.getMeasuredWidth() - (anchoredPanel.edgeMargin * 2)));
                    changed = true;
                }
                // The height only ever grows here, never shrinks.
                if (contentView.getMeasuredHeight() < height) {
                    contentParams.height = height;
                    changed = true;
                }
                // Layout params are reapplied only when something changed, which avoids a needless
                // relayout.
                if (changed) {
                    contentView.setLayoutParams(contentParams);
                    return;
                }
                return;
        }
    }
}
