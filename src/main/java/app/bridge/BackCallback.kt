package app.bridge

import android.os.Looper
import androidx.activity.OnBackPressedCallback
import messaging.MessageDispatcher

/**
 * The activity's back callback (kind 1, owner the activity). It starts off, and
 * HostBridge.updateBackCallback turns it on while the topmost stack (the selected one of tabs) has
 * more than one page or the top page can go back itself. Back then pops that stack's top page, or
 * else asks the top page group to go back (tag 9 with its id) or takes the web page back.
 */
class BackCallback(val kind: Int, val owner: Any) : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
        val root = HostBridge.root
        for (index in root.childCount - 1 downTo 0) {
            val child = root.getChildAt(index)
            val stack: PageStack = when (child) {
                is StackTabs -> child.stacks.getOrNull(child.selected)
                is PageStack -> child
                else -> null
            } ?: continue
            if (stack.pages.size > 1) {
                PageStackManager.popPage(stack.pages.last().sheetContent, true)
                return
            }
            break
        }
        val page = HostBridge.currentPage()
        if (page is AccessibilityHost && page.canNavigateBack) {
            val writer = MessageDispatcher.newMessage(9L, page.sessionId)
            MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        } else if (page is WebViewHost && page.webView?.canGoBack() == true) {
            page.webView?.goBack()
        }
        HostBridge.updateBackCallback()
    }
}
