/*
 * The JNI binding to the native (Go) library. The library is loaded once, from
 * NativeSupport.libraryPath when a debuggable build set it, else as libmygoapp.so. event hands one
 * message to the native side and returns its reply, or null.
 */
package dev.mygo

import support.NativeSupport

object MyGoNative {
    init {
        val path = NativeSupport.libraryPath
        if (path != null) System.load(path) else System.loadLibrary("mygoapp")
    }

    @JvmStatic
    external fun event(bytes: ByteArray, onMain: Boolean): ByteArray?

    @JvmStatic
    external fun releaseNativeWindow(handle: Long)
}
