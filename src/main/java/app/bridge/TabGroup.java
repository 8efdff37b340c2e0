/*
 * Mutable holder for one tab group: a label, a pinned flag, per-tab hidden flags and the selected
 * tab index. The constructor rejects a null flags array.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class TabGroup {
    public final String label;
    public final boolean pinned;
    public boolean[] hiddenTabs;
    public int selectedTab;

    public TabGroup(int selectedTab, String label, boolean pinned, boolean[] hideTabs) {
        Intrinsics.checkNotNullParameter(hideTabs, "hideTabs");
        this.selectedTab = selectedTab;
        this.label = label;
        this.pinned = pinned;
        this.hiddenTabs = hideTabs;
    }
}
