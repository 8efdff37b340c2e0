package bridge

import dev.mygo.Native
import java.lang.ref.PhantomReference

/**
 * A holder passed to Native.releaseWith and the Go handle it keeps alive; enqueued on
 * Native.collected once the holder is collected.
 */
class Held(holder: Any, val handle: Long) : PhantomReference<Any>(holder, Native.collected)
