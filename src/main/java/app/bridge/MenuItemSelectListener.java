/*
 * Stores the id of the clicked popup menu item in selectionHolder.a so whoever later reads that
 * holder sees the last selection.
 */
package app.bridge;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class MenuItemSelectListener implements PopupMenu.OnMenuItemClickListener {

    public final s2.h_2 selectionHolder;

    public MenuItemSelectListener(s2.h_2 selectionHolder) {
        this.selectionHolder = selectionHolder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        long itemId = menuItem.getItemId();
        selectionHolder.a = itemId;
        // Returning true marks the click as handled.
        return true;
    }
}
