package androidx.activity

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import app.bridge.BinaryMessageWriter
import app.bridge.HostBridge
import app.bridge.PendingOpen
import app.bridge.SheetHolder
import java.io.File
import messaging.MessageDispatcher
import support.HostSupport

/**
 * A runnable whose kind picks its work. Kind 2, on its own thread, copies the documents picked for
 * an open request (a: the PendingOpen, b: the URIs; a tree for a directory request) into the app's
 * cache and answers with their paths, or with the error. Kind 3, on the main thread, tells the
 * native side as tag 1 the folder the bundled resources are in (a: its path, b: the context).
 * Kind 4 takes a popped page (b: its SheetHolder) out of its stack (a) once it has slid out.
 */
class n_2(val a: Any?, val b: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val request = a as PendingOpen
                val reply = try {
                    val destination = File(HostBridge.app.cacheDir, "mygo-documents")
                    val files = (b as List<*>).filterIsInstance<Uri>().map { uri ->
                        val copy = if (request.directory) HostBridge.copyTreeToDirectory(uri, destination)
                        else HostBridge.copyUriToFile(uri, destination)
                        copy.absolutePath
                    }
                    HostSupport.filesReply(request.id, files, "")
                } catch (e: Exception) {
                    // A failed copy answers with no files and the error text.
                    HostSupport.filesReply(request.id, emptyList<String>(), e.toString())
                }
                MessageDispatcher.dispatch(Looper.myLooper(), reply)
            }
            3 -> {
                val writer = BinaryMessageWriter()
                writer.writeLong(1L)
                writer.writeString(a as String)
                MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
            }
            4 -> (a as ViewGroup).removeView((b as SheetHolder).container)
        }
    }
}
