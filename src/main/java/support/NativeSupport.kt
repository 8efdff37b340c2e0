package support

object NativeSupport {
    /** A library file to load instead of the bundled one, set before the first native call. */
    @JvmStatic
    var libraryPath: String? = null
}
