/*
 * A posted task of a page group: kind 0 runs its queued actions, kind 1 (posted when the first
 * pane is added) asks for a frame, so the native side draws around the pane.
 */
package app.bridge

class PendingRunnable(val host: AccessibilityHost, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> host.runPendingActions()
            else -> host.scheduleFrame()
        }
    }
}
