/*
 * Lets Go load Kotlin native modules by class name and call into them by module name, either
 * directly with long arguments or through byte-encoded requests whose replies carry an 8-byte
 * header. Shared maps keep objects, running tasks, stream demands and pending callbacks by id, and
 * op acts on them when Go cancels, resumes, pulls or releases. Holders registered with releaseWith
 * are watched on a daemon thread that tells Go to release each one's handle after it is collected.
 * onMain lets any thread run work on the main looper and block until it returns.
 */
package dev.mygo

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import bridge.ByteReader
import bridge.ClosedException
import app.bridge.ByteWriter
import app.bridge.FontLoadException
import bridge.GoException
import bridge.Held
import app.bridge.HostBridge
import bridge.NativeModule
import bridge.OnDemand
import app.bridge.RenderException
import bridge.Tasks
import bridge.UnsupportedException
import java.lang.ref.ReferenceQueue
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Entry points Go calls by name, and the state shared with native modules.
object Native {
    @JvmStatic
    external fun buffer(invoke: Long, address: Long): ByteBuffer

    @JvmStatic
    external fun send(invoke: Long, code: Long, arg: Long, data: ByteArray?): ByteArray?

    private const val ERR_OTHER = 0
    private const val ERR_CODE = 1
    private const val ERR_UNSUPPORTED = 2
    private const val ERR_CLOSED = 3
    private const val ERR_CANCELED = 4
    private const val ERR_GO = 5

    private val modules = ConcurrentHashMap<String, NativeModule>()
    // Objects retained for Go, by handle.
    internal val objects = ConcurrentHashMap<Long, Any>()
    /**
     * incrementAndGet makes the first handle 1, so retain never hands out 0.
     */
    private val lastHandle = AtomicLong()
    // Running tasks by id, with the cancels that arrived for them.
    internal val tasks = Tasks()

    // Streams Go is still demanding, by id.
    internal val demands = ConcurrentHashMap<Long, Any>()
    // Callbacks awaiting an answer from Go, by id.
    internal val conts = ConcurrentHashMap<Long, (ByteArray) -> Unit>()

    /**
     * Prefixes body with op in little-endian order: op 1 with 3 bytes gives 11 bytes, reply[0] = 1,
     * reply[1..7] = 0, then the 3 bytes.
     */
    private fun answer(op: Long, body: ByteArray?): ByteArray {
        val reply = ByteArray(8 + (body?.size ?: 0))
        for (i in 0..7) reply[i] = (op ushr (i * 8)).toByte()
        body?.copyInto(reply, 8)
        return reply
    }

    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val main = Handler(Looper.getMainLooper())

    // Runs body on the main thread and waits for its result.
    fun <T> onMain(body: () -> T): T {
        // On the main thread the body runs inline; posting and then waiting would deadlock,
        // because the latch could only be counted down by the blocked thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return body()
        var result: Result<T>? = null
        val latch = CountDownLatch(1)
        main.post {
            // runCatching carries a thrown exception back so getOrThrow rethrows it on the waiting
            // thread; countDown after the assignment makes result visible once await returns.
            result = runCatching { body() }
            latch.countDown()
        }
        latch.await()
        return result!!.getOrThrow()
    }

    // Holders passed to releaseWith, enqueued once collected.
    @JvmField
    val collected = ReferenceQueue<Any>()

    /**
     * Keeps each Held reachable until its holder is collected, so the reference can still be
     * enqueued on collected.
     */
    private val held: ConcurrentHashMap.KeySetView<Held, Boolean> = ConcurrentHashMap.newKeySet()
    private val releaser: Thread by lazy { startReleaser() }

    @JvmStatic
    fun startReleaser(): Thread {
        val t = Thread({ runReleaseLoop() }, "mygo-native-release")
        t.isDaemon = true
        t.start()
        return t
    }

    // Tells Go to release the handle of each collected holder.
    @JvmStatic
    fun runReleaseLoop() {
            while (true) {
                // remove blocks until a holder is enqueued; the loop never ends, and as a daemon
                // the thread does not keep the process alive.
                val h = collected.remove() as Held
                held.remove(h)
                send(5L, h.handle, 0L, null)
            }
    }

    // Releases the handle in Go once the holder is collected.
    internal fun releaseWith(holder: Any, handle: Long) {
        held.add(Held(holder, handle))
        // Reading the lazy property starts the releaser thread on first use only.
        releaser
    }

    internal fun retain(v: Any): Long {
        val handle = lastHandle.incrementAndGet()
        objects[handle] = v
        return handle
    }

    val context: Context get() = HostBridge.app

    val activity: Activity? get() = HostBridge.activity

    @JvmName("view")
    internal fun view(handle: Long): View? = objects[handle] as? View

    // Reads what writeError writes; the module builds the exceptions of its own types (status 1).
    private fun readError(module: NativeModule, r: ByteReader): Throwable {
        val code = r.readByte().toInt()
        val pkg = r.readString(); val type = r.readString(); val version = r.readLong(); val msg = r.readString()
        return when (code) {
            ERR_CODE -> module.error(pkg, type, version, msg) ?: GoException("$type: $msg")
            ERR_UNSUPPORTED -> UnsupportedException(msg)
            ERR_CLOSED -> ClosedException(msg)
            ERR_CANCELED -> CancellationException(msg)
            ERR_GO -> GoException(msg)
            else -> GoException(if (type.isEmpty()) msg else "$type: $msg")
        }
    }

    // Reads a reply built by answer: header 0 carries a result for read, any other an error.
    internal fun <R> answerOf(module: NativeModule, b: ByteArray, read: (ByteReader) -> R): R {
        val r = ByteReader(b)
        if (r.readLong() != 0L) throw readError(module, r)
        return read(r)
    }

    // Loads the Kotlin half of a native module; returns an error message, or null.
    @JvmStatic
    fun init(name: String, cls: String, handle: Long): String? {
        return try {
            // A Kotlin object exposes its singleton through the static INSTANCE field, read here
            // with a null receiver; loading the same name again replaces the earlier module.
            val module = Class.forName(cls).getField("INSTANCE").get(null) as NativeModule
            modules[name] = module
            null
        } catch (e: ReflectiveOperationException) {
            "the app has no Kotlin of the native module $name ($cls): build it with mygo build"
        } catch (e: Throwable) {
            "loading the Kotlin of the native module $name: $e"
        }
    }

    // Status byte, type name, version (0), message.
    fun writeError(w: ByteWriter, e: Throwable) {
        // Falls back to toString when the exception has no message.
        val message = e.message ?: "$e"
        val code: Byte
        val type: String
        // Only unlisted types send their class name, e.g. an IllegalStateException gives code 0
        // and "java.lang.IllegalStateException".
        when (e) {
            is RenderException -> { code = ERR_UNSUPPORTED.toByte(); type = "" }
            is FontLoadException -> { code = ERR_CLOSED.toByte(); type = "" }
            is GoException -> { code = ERR_GO.toByte(); type = "" }
            is CancellationException -> { code = ERR_CANCELED.toByte(); type = "" }
            else -> { code = ERR_OTHER.toByte(); type = e.javaClass.name }
        }
        w.ensureCapacity(1); w.buffer[w.position++] = code
        w.writeString(""); w.writeString(type); w.writeLong(0); w.writeString(message)
    }

    @JvmStatic
    fun direct(name: String, sym: String, handle: Long, args: LongArray): Long {
        // An unknown module name answers 0 without any error.
        val mod = modules[name] ?: return 0L
        return mod.direct(sym, handle, args)
    }

    // Calls sym of a loaded module; a module that is not loaded answers with a closed error.
    @JvmStatic
    fun invoke(name: String, sym: String, handle: Long, args: ByteArray, invoke: Long): ByteArray? {
        val mod = modules[name]
        if (mod != null) return mod.handle(sym, handle, args, invoke)
        val w = ByteWriter()
        w.buffer = ByteArray(64)
        // The first 8 bytes are skipped so the header can be filled in after the error body.
        w.position = 8
        writeError(w, ClosedException("native: $name is not loaded"))
        // The header 1 marks a failed call.
        for (i in 0..7) w.buffer[i] = (1L ushr (i * 8)).toByte()
        // Trims the buffer to the bytes actually written.
        return w.buffer.copyOf(w.position)
    }

    // Operations Go runs by id: cancel a task, resume a callback, pull a stream, release an object.
    @JvmStatic
    fun op(name: String, op: String, handle: Long, code: Long, data: ByteArray?) {
        when (op) {
            "cancel" -> {
                // running, finished and canceled are read and changed under one lock, so the three
                // checks act as one step.
                val job = synchronized(tasks) {
                    val job = tasks.running.remove(handle)
                    // A cancel for a task not yet registered is kept for it.
                    if (job == null && !tasks.finished.remove(handle)) tasks.canceled.add(handle)
                    job
                }
                // The job is canceled after leaving the lock.
                job?.cancel()
            }
            "resume" -> {
                // Removing first runs each callback at most once; a repeated resume for the same
                // id finds nothing.
                val callback = conts.remove(handle)
                if (callback != null) callback(answer(code, data))
            }
            "next" -> (demands[handle] as OnDemand<*>?)?.next()
            "release" -> objects.remove(handle)
        }
    }
}
