package support

import android.net.Uri

object NativeSupport {
    /** A library file to load instead of the bundled one, set before the first native call. */
    @JvmStatic
    var libraryPath: String? = null

    /**
     * The route of a link: its host, when it has one, then its decoded path segments, so
     * "mygo://notes/7?x=1" gives [notes, 7] and "https://example.com/a/b" gives [example.com, a, b].
     */
    @JvmStatic
    fun parseUrl(url: String): List<String> {
        val uri = Uri.parse(url)
        val parts = ArrayList<String>()
        val host = uri.host
        if (!host.isNullOrEmpty()) parts.add(host)
        parts.addAll(uri.pathSegments)
        return parts
    }
}
