/*
 * Reports a page group's refresh rate again when the display it is shown on changes; the host
 * sends it only if the rate differs from the last one sent.
 */
package app.bridge

import android.hardware.display.DisplayManager

class DisplayChangeListener(val host: AccessibilityHost) : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        val display = host.inputView.display ?: return
        if (display.displayId == displayId) host.sendRefreshRate(false)
    }
}
