/*
 * Builds the messages that ask the native side something or tell it about a surface: a permission
 * query (type 35) answered by one boolean, and a surface change (type 45).
 */
package messages

import app.bridge.BinaryMessageWriter
import messaging.MessageDispatcher

object MessageBuilder {
    /** Type 35: the view id, the permission kinds asked for ("geolocation", "camera", ...), the origin. */
    @JvmStatic
    fun permissionQuery(viewId: Long, kinds: List<String>, origin: String): ByteArray {
        val writer = MessageDispatcher.newMessage(35L, viewId)
        writer.writeStrings(kinds)
        writer.writeString(origin)
        return writer.toByteArray()
    }

    /** Type 45: the host id, its native window handle, size in dp, density and refresh rate. */
    @JvmStatic
    fun surfaceChanged(
        hostId: Long,
        handle: Long,
        width: Double,
        height: Double,
        density: Double,
        refreshRate: Double
    ): ByteArray {
        val writer = MessageDispatcher.newMessage(45L, hostId)
        writer.writeLong(handle)
        writer.writeDouble(width)
        writer.writeDouble(height)
        writer.writeDouble(density)
        writer.writeDouble(refreshRate)
        return writer.toByteArray()
    }
}
