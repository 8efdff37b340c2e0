/*
 * A frame for another host's view inside a page group: touches that no child of the pane handles
 * go to the group's input view, moved into its coordinates.
 */
package app.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

class PaneView(context: Context, val host: AccessibilityHost) : FrameLayout(context) {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        host.forwardTouch(event, this)
        return true
    }
}
