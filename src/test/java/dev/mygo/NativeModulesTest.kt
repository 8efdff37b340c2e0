/*
 * Drives Native the way the Go side would, against TestModule, which setUp loads under the name
 * "test" by its class name. Calls reach the module through direct and invoke. Native.op then acts
 * on what the module registered: running tasks, waiting continuations, pulled streams and retained
 * objects. Errors are written into a body and read back through a continuation to see which
 * exception each becomes. Native's external calls land in NativeModulesStandIn, which setUp
 * empties along with the canceled set, but TestModule's fields are not reset between tests.
 */
package dev.mygo

import android.view.View
import app.bridge.ByteWriter
import bridge.ClosedException
import bridge.GoException
import bridge.UnsupportedException
import java.util.concurrent.CancellationException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Native driven as Go drives it: modules loaded by class name, called, and acted on by op: cancel, resume, next, release, errors by type. */
@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {
    @Before
    fun setUp() {
        NativeModulesStandIn.reset()
        synchronized(Native.tasks) { Native.tasks.canceled.clear() }
        // init gives null when the module loads and the error message when it does not, as the
        // kotlin.Unit case below shows.
        assertNull(Native.init("test", TestModule::class.java.name, 1))
    }

    /**
     * The writer starts with an 8-byte buffer, and only the first position bytes are kept, so
     * spare capacity is never part of the body.
     */
    private fun bytes(fill: ByteWriter.() -> Unit) = ByteWriter().apply { buffer = ByteArray(8); fill() }.let { it.buffer.copyOf(it.position) }

    /** Go answers the callback under id 3 with header and body; what the module read or threw. */
    private fun answer(header: Long, body: ByteArray): Result<String> {
        // await registers a continuation under id 3; resume runs it once with the header and body,
        // and the continuation stores the result in answered.
        Native.direct("test", "await", 3, LongArray(0))
        Native.op("test", "resume", 3, header, body)
        return TestModule.answered!!
    }

    @Test
    fun directAndInvokeReachALoadedModule() {
        assertEquals(5L, Native.direct("test", "sum", 0, longArrayOf(2, 3)))
        assertArrayEquals(byteArrayOf(3, 2, 1), Native.invoke("test", "echo", 0, byteArrayOf(1, 2, 3), 1))
        // A name that init never loaded gives 0 rather than throwing.
        assertEquals(0L, Native.direct("absent", "sum", 0, longArrayOf(2, 3)))
        // kotlin.Unit loads as a class but is no NativeModule, so the cast fails and init returns
        // the message.
        val error = Native.init("unit", "kotlin.Unit", 1)!!
        assertTrue(error, error.startsWith("loading the Kotlin of the native module unit: java.lang.ClassCastException"))
    }

    @Test
    fun opActsOnTasksCallbacksDemandsAndObjects() {
        Native.direct("test", "task", 7, LongArray(0))
        Native.op("test", "cancel", 7, 0, null)
        assertTrue(TestModule.job.isCancelled)
        synchronized(Native.tasks) { Native.tasks.finished.add(8) }
        // 8 is marked finished, so canceling it only clears that mark, while 9 is unknown and is
        // the one recorded in canceled.
        Native.op("test", "cancel", 8, 0, null)
        Native.op("test", "cancel", 9, 0, null)
        assertEquals(setOf(9L), Native.tasks.canceled)
        // Cancel removed 7 from running and 8 from finished.
        assertTrue(Native.tasks.running.isEmpty() && Native.tasks.finished.isEmpty())

        Native.direct("test", "await", 3, LongArray(0))
        Native.op("test", "resume", 3, 0, bytes { writeString("hi") })
        // The continuation was used up by the first resume, so this one finds nothing and answered
        // stays "hi".
        Native.op("test", "resume", 3, 0, null) // a callback is answered once
        assertEquals("hi", TestModule.answered!!.getOrThrow())

        Native.direct("test", "stream", 4, LongArray(0))
        Native.op("test", "next", 4, 0, null)
        // No demand is registered under 5, so only the pull on 4 counts.
        Native.op("test", "next", 5, 0, null)
        assertEquals(1, TestModule.pulls)

        val handle = Native.retain(View(RuntimeEnvironment.getApplication()))
        assertNotNull(Native.view(handle))
        // release drops the object retain stored, so the same handle no longer finds a view.
        Native.op("test", "release", handle, 0, null)
        assertNull(Native.view(handle))
    }

    @Test
    fun errorsFromGoBecomeTheirExceptions() {
        val thrown = mapOf(
            ClosedException("c") to "bridge.ClosedException: c",
            UnsupportedException("u") to "bridge.UnsupportedException: u",
            GoException("g") to "bridge.GoException: g",
            CancellationException("x") to "java.util.concurrent.CancellationException: x",
            IllegalStateException("s") to "bridge.GoException: java.lang.IllegalStateException: s",
        )
        for ((e, expected) in thrown) {
            // With header 1 the body is read as an error; a type outside the bridge's own, such as
            // IllegalStateException, comes back wrapped in a GoException carrying its toString.
            assertEquals(expected, answer(1, bytes { Native.writeError(this, e) }).exceptionOrNull().toString())
        }
        // Status 1: an error of a module's own type, which the module builds when it knows the type.
        for ((type, expected) in listOf("NotFound" to "java.util.NoSuchElementException: m", "Other" to "bridge.GoException: Other: m")) {
            // Status byte 1, then package, type, a version and the message; TestModule.error maps
            // NotFound and gives null for Other, which then becomes a GoException "Other: m".
            val body = bytes { ensureCapacity(1); buffer[position++] = 1; writeString("app"); writeString(type); writeLong(0); writeString("m") }
            assertEquals(expected, answer(1, body).exceptionOrNull().toString())
        }
    }

    @Test
    fun heldHandleIsReleasedOnceItsHolderIsCollected() {
        // The Any has no other reference, so once it is collected the host is expected to send
        // invoke 5 with code 99 to release the handle.
        Native.releaseWith(Any(), 99)
        val released = { NativeModulesStandIn.calls.count { it.invoke == 5L && it.code == 99L } }
        val deadline = System.currentTimeMillis() + 10_000
        // Collection is not guaranteed on one gc call, so the loop retries every 20 ms for up to
        // 10 seconds.
        while (released() == 0 && System.currentTimeMillis() < deadline) {
            System.gc()
            Thread.sleep(20)
        }
        // Exactly one release call, not one per gc round.
        assertEquals(1, released())
    }
}
