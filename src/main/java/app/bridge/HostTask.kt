package app.bridge

import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import java.io.File
import messaging.MessageDispatcher
import support.HostSupport

/**
 * A runnable whose kind picks its work. Kind 2, on its own thread, copies the documents picked for
 * an open request (target: the PendingOpen, argument: the URIs; a tree for a directory request)
 * into the app's cache and answers with their paths, or with the error. Kind 3, on the main
 * thread, tells the native side as tag 1 the folder the bundled resources are in (target: its
 * path, argument: the context). Kind 4 takes a popped page (argument: its SheetHolder) out of its
 * stack (target) once it has slid out.
 */
class HostTask(val target: Any?, val argument: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            2 -> {
                val request = target as PendingOpen
                val reply = try {
                    val destination = File(HostBridge.app.cacheDir, "mygo-documents")
                    val files = (argument as List<*>).filterIsInstance<Uri>().map { uri ->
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
                writer.writeString(target as String)
                MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
            }
            4 -> (target as ViewGroup).removeView((argument as SheetHolder).container)
        }
    }
}
