package bridge

import app.bridge.FontLoadException

/** A call on something already closed, such as a native module that is not loaded (status 3). */
class ClosedException(override val message: String) : FontLoadException()
