/*
 * The Choreographer callback of a page group: each frame tells the native side the frame time
 * (message 49: host id, frame time in nanoseconds), runs the queued actions, and posts the next
 * frame while the native side answers true (it is still animating).
 */
package app.bridge

import android.os.Looper
import android.view.Choreographer

import messaging.MessageDispatcher

class FrameTicker(val kind: Int, val host: AccessibilityHost) : Choreographer.FrameCallback {
    override fun doFrame(frameTimeNanos: Long) {
        // Cleared first, so a frame asked for while this one runs is posted.
        host.frameScheduled = false
        val writer = MessageDispatcher.newMessage(49L, host.hostId)
        writer.writeLong(frameTimeNanos)
        val reply = MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        host.runPendingActions()
        if (reply != null && reply.isNotEmpty() && BinaryMessageWriter(reply).readBoolean()) host.scheduleFrame()
    }
}
