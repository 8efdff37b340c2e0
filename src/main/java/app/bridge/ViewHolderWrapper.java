/*
 * Wraps an existing View for PopupLayoutTracker. The wrapped view is used as the anchor, and each
 * background color given to the tracker is applied to it.
 */
package app.bridge;

import android.content.MutableContextWrapper;
import android.view.View;

public final class ViewHolderWrapper extends PopupLayoutTracker {

    public final View wrappedView;

    /**
     * The context and sessionId are passed to the base class unchanged. Only the view is kept here.
     */
    public ViewHolderWrapper(MutableContextWrapper context, long sessionId, View view) {
        super(context, sessionId);
        this.wrappedView = view;
    }

    @Override
    public final View getAnchorView() {
        return wrappedView;
    }

    @Override
    public final void applyBackgroundColor(int color) {
        wrappedView.setBackgroundColor(color);
    }
}
