/*
 * Work posted after a layout pass. Kind 9, from BottomSheetShowListener once a sheet's dialog is
 * shown: the sheet library has installed its own background by now, so the sheet's asked corner
 * radius and colour are applied again, then content padding and every page's metrics.
 * Kind 14, from LayoutChangeListener when a carousel's size changed: the carousel is laid out anew.
 */
package app.bridge;

public final class AfterLayoutTask implements Runnable {
    public final int kind;
    public final Object target;

    public AfterLayoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind == 14) {
            ((androidx.recyclerview.widget.RecyclerView.LayoutManager) target).requestLayout();
            return;
        }
        PageStackManager.applySheetBackground((ValueSeries) target);
        PageStackManager.refreshContentPadding();
    }
}
