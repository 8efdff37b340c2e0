/*
 * Back inside a sheet's dialog: pops the top page of the sheet's stack, else goes back in a web
 * page with history, else closes the sheet unless it may not be closed. A close by back counts as
 * a user dismissal (DismissListener then reports it).
 */
package app.bridge

import androidx.activity.OnBackPressedCallback

class DialogCallback(val series: ValueSeries, val dialog: SheetDialog) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        val pages = series.stack.pages
        val top = pages.lastOrNull()?.sheetContent
        if (top != null && pages.size > 1) {
            PageStackManager.popPage(top, true)
        } else if (top is WebViewHost && top.webView?.canGoBack() == true) {
            top.webView?.goBack()
        } else if (!series.undismissable) {
            dialog.cancel()
        }
        HostBridge.updateBackCallback()
    }
}
