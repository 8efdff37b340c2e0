/*
 * Mutable holder for one tab group: a previousTitle, a createdToolbar flag, per-tab hidden
 * flags and the title tab count. The constructor rejects a null flags array.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class TabGroup {
    public final String previousTitle;
    public final boolean createdToolbar;
    public boolean[] hiddenTabs;
    public int titleCount;

    public TabGroup(int titleCount, String previousTitle, boolean createdToolbar, boolean[] hideTabs) {
        Intrinsics.checkNotNullParameter(hideTabs, "hideTabs");
        this.titleCount = titleCount;
        this.previousTitle = previousTitle;
        this.createdToolbar = createdToolbar;
        this.hiddenTabs = hideTabs;
    }
}
