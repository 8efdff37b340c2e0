/*
 * Wraps an existing View for PopupLayoutTracker. The wrapped view is used as the anchor, and each
 * status change value is applied as its background color.
 */
package app.bridge;

import android.content.MutableContextWrapper;
import android.view.View;

public final class ViewHolderWrapper extends PopupLayoutTracker {

    public final View wrappedView;

    /**
     * The context and l are passed to the base class unchanged. Only the view is kept here.
     */
    public ViewHolderWrapper(MutableContextWrapper mutableContextWrapper, long l, View view) {
        super(mutableContextWrapper, l);
        this.wrappedView = view;
    }

    @Override
    public final View getAnchorView() {
        return wrappedView;
    }

    @Override
    public final void onStatusChanged(int i) {
        wrappedView.setBackgroundColor(i);
    }
}
