package bridge

/**
 * The Kotlin half of a native module: a Kotlin object that Native.init loads by class name and
 * that Go then calls by module name, either directly with long arguments or with a byte-encoded
 * request whose reply starts with an 8-byte header (0 for a result, 1 for an error).
 */
interface NativeModule {
    fun direct(sym: String, handle: Long, args: LongArray): Long

    fun handle(sym: String, handle: Long, args: ByteArray, invoke: Long): ByteArray?

    /**
     * The exception for an error of one of this module's own types that Go returned; null keeps it
     * a GoException.
     */
    fun error(pkg: String, type: String, version: Long, message: String): Throwable? = null
}
