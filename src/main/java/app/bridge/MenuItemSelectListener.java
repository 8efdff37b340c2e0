/*
 * Stores the id of the clicked popup menu item in selectionHolder.element so whoever later reads that
 * holder sees the last selection.
 */
package app.bridge;

import android.view.MenuItem;
import android.widget.PopupMenu;

import kotlin.jvm.internal.Ref;

public final class MenuItemSelectListener implements PopupMenu.OnMenuItemClickListener {

    public final Ref.LongRef selectionHolder;

    public MenuItemSelectListener(Ref.LongRef selectionHolder) {
        this.selectionHolder = selectionHolder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        long itemId = menuItem.getItemId();
        selectionHolder.element = itemId;
        // Returning true marks the click as handled.
        return true;
    }
}
