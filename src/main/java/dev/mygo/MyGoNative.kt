/*
 * The JNI binding to the native (Go) library. The library is loaded once, from
 * NativeSupport.libraryPath when a debuggable build set it, else as libmygoapp.so. event hands one
 * message to the native side and returns its reply, or null. acquireNativeWindow gives the
 * native window handle for a page group's Surface (a holder without one, as under Robolectric,
 * passes null); releaseNativeWindow lets it go.
 */
package dev.mygo

import android.view.Surface
import support.NativeSupport

object MyGoNative {
    init {
        val path = NativeSupport.libraryPath
        if (path != null) System.load(path) else System.loadLibrary("mygoapp")
    }

    @JvmStatic
    external fun event(bytes: ByteArray, onMain: Boolean): ByteArray?

    @JvmStatic
    external fun acquireNativeWindow(surface: Surface?): Long

    @JvmStatic
    external fun releaseNativeWindow(handle: Long)
}
