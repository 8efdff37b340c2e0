package bridge

/** An error that Go returned (status 5 in Native.writeError). */
class GoException(message: String) : Exception(message)
