package bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import app.bridge.BinaryMessageWriter
import java.util.TimeZone
import messaging.MessageDispatcher

/** Tells the native side the new time zone id, as tag 6, when the device's time zone changes. */
class TimezoneReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val writer = BinaryMessageWriter()
        writer.writeLong(6L)
        writer.writeString(intent.getStringExtra(Intent.EXTRA_TIMEZONE) ?: TimeZone.getDefault().id)
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
    }
}
