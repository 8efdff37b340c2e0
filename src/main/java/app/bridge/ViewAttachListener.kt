/*
 * Follows a page group's input view in and out of the window: while attached, display changes
 * are listened to and each new size goes to the native side with the refresh rate and a frame;
 * once detached, listening stops.
 */
package app.bridge

import android.view.View

class ViewAttachListener(val host: AccessibilityHost) : View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        host.setListening(true)
        host.sendRefreshRate(true)
        host.scheduleFrame()
    }

    override fun onViewDetachedFromWindow(v: View) {
        host.setListening(false)
    }

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Only a change of size is reported; moving the view is not.
        if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return
        host.sendRefreshRate(true)
        host.scheduleFrame()
    }
}
