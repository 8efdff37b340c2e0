package dev.mygo

import bridge.NativeModule
import bridge.OnDemand
import kotlinx.coroutines.Job

/**
 * The Kotlin half of a native module for NativeModulesTest, registering what Native.op acts on as
 * a module does: direct "task" runs a job, "await" waits for Go's answer, "stream" is pulled by Go.
 */
object TestModule : NativeModule {
    val job = Job()
    var answered: Result<String>? = null
    var pulls = 0

    override fun direct(sym: String, handle: Long, args: LongArray): Long {
        when (sym) {
            "task" -> synchronized(Native.tasks) { Native.tasks.running[handle] = job }
            "await" -> Native.conts[handle] = { answered = runCatching { Native.answerOf(this, it) { r -> r.readString() } } }
            "stream" -> Native.demands[handle] = object : OnDemand<Long> { override fun next() { pulls++ } }
        }
        return args.sum()
    }

    override fun handle(sym: String, handle: Long, args: ByteArray, invoke: Long): ByteArray = args.reversedArray()

    override fun error(pkg: String, type: String, version: Long, message: String): Throwable? =
        if (type == "NotFound") NoSuchElementException(message) else null
}
