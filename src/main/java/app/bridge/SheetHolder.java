/*
 * Groups a sheet's content tracker, its toolbar and its containing layout, plus a hidesTabBar flag
 * that starts false. The toolbar is the only part that can be reassigned.
 */
package app.bridge;

import android.widget.LinearLayout;

public final class SheetHolder {
    public final PopupLayoutTracker sheetContent;
    public MinHeightToolbar toolbar;
    public final LinearLayout container;
    public boolean hidesTabBar;

    public SheetHolder(PopupLayoutTracker sheetContent, MinHeightToolbar toolbar, LinearLayout container) {
        this.sheetContent = sheetContent;
        this.toolbar = toolbar;
        this.container = container;
    }
}
