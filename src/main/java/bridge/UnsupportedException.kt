package bridge

import app.bridge.RenderException

/** A call that the other side does not support (status 2). */
class UnsupportedException(override val message: String) : RenderException()
