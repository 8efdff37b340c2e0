/*
 * The tab host: a content frame over a bottom navigation bar. Each tab is one PageStack in
 * stacks, also a child of content; its bar item has the tab's position as id and order. Only the
 * selected stack is visible. A tap on a bar item selects that tab.
 */
package app.bridge

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

class StackTabs(context: Context, val hostId: Long) : LinearLayout(context) {
    val stacks = ArrayList<PageStack>()
    var selected = 0
    val content = FrameLayout(context)
    /** The bar needs a Material theme, so it gets the same themed context as the toolbars. */
    val bar = BottomNavigationView(PageStackManager.wrapForTheme(context))

    init {
        orientation = VERTICAL
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        bar.setOnItemSelectedListener { item ->
            if (item.itemId != selected) selectTab(item.itemId)
            true
        }
    }

    /** Shows the stack at index and hides the others; the bar then follows that stack's top page. */
    fun selectTab(index: Int) {
        selected = index
        for ((i, stack) in stacks.withIndex()) {
            stack.visibility = if (i == index) View.VISIBLE else View.GONE
        }
        if (index in stacks.indices && bar.selectedItemId != index) bar.selectedItemId = index
        stacks.getOrNull(index)?.pages?.lastOrNull()?.let { PageStackManager.applyBarColor(it.sheetContent) }
        PageStackManager.updateTabBarVisibility(this)
        HostBridge.updateBackCallback()
    }
}
