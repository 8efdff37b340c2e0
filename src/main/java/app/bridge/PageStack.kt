/*
 * One stack view: a FrameLayout holding the containers of its pages, the top page last. A stack
 * shown as a tab of a StackTabs host knows that host; a stack on the root or in a sheet has none.
 */
package app.bridge

import android.content.Context
import android.widget.FrameLayout

class PageStack(context: Context) : FrameLayout(context) {
    /** The pages from the root up; PageStackManager adds and removes their containers as children. */
    val pages = ArrayList<SheetHolder>()
    var tabs: StackTabs? = null
}
