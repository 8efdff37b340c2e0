/*
 * Carries out requests from the mygo runtime on the Android side: clipboard access, file pickers
 * and copies, notifications, secrets, navigation pages and tabs, dialogs, menus, text rendering
 * and device queries. Requests arrive as typed objects. Some methods answer by their return value,
 * and others answer later through MessageDispatcher messages that carry the caller's id. State is
 * shared through the object's fields: viewsById maps runtime ids to native views and is consulted
 * by almost every view request, while pendingOpens and pendingSaves hold picker requests under a
 * rolling request code. app, context and root are lateinit and must be assigned before these
 * methods run. activity is null when no window is attached, and window-bound requests then reply
 * empty or with an error.
 */
package app.bridge

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Base64
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu

import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import clipboard.ClipboardText
import dev.mygo.MyGoActivity
import dev.mygo.MyGoNative
import messaging.MessageDispatcher
import pool.ResultFactory
import support.HostSupport

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/** Host side of the mygo runtime: views, navigation and system services. */
object HostBridge {

    /**
     * Null while no activity is attached. Methods that need a window (pickers, dialogs, sharing)
     * then reply with an empty or error result, and getDeviceInfo reports headless from this.
     */
    @JvmField
    var activity: MyGoActivity? = null
    /**
     * Application context used for system services, the content resolver and preferences. Being
     * lateinit, it must be assigned before any of those calls, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var app: Context
    val hasApp: Boolean get() = ::app.isInitialized
    /**
     * Context handed to every new native view in createView. As a MutableContextWrapper, its base
     * context can be replaced while the views keep this same wrapper.
     */
    lateinit var context: MutableContextWrapper
    /**
     * Top-level container: updateBackCallback scans its children topmost first, currentPage
     * measures depth up to it, and showPopupMenu adds its anchor marker to it.
     */
    @JvmStatic
    lateinit var root: FrameLayout
    var initialized = false
    var debug = false
    var backCallback: OnBackPressedCallback? = null

    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    @Volatile
    @JvmField
    var isForeground = false

    /** Forced night mode below Android 12: 0 follows the system, else the uiMode night bits. */
    var nightMode = 0
    /**
     * Set once by watchNetwork so that the default-network callback is registered only one time.
     */
    var networkWatching = false
    /**
     * Read by applySystemBars: true hides the system bars and false shows them.
     */
    var fullscreen = false

    /** Rolling counter for activity request codes (28160 + 0..255). */
    var requestCounter = 0
    /**
     * Registry of live native views by runtime id. createView fills it, closeView removes from it,
     * and most requests look their target up here and return quietly when the id is gone.
     */
    @JvmField
    val viewsById = HashMap<Long, PopupLayoutTracker>()
    @JvmField
    var safeInsets: Insets = Insets.NONE
    @JvmField
    var contentInsets: Insets = Insets.NONE

    /** Notifications waiting for the permission dialog. */
    var pendingNotifications = ArrayList<RemoteNodeData>()
    /**
     * Read by applySystemBars. "light" and "dark" are compared literally, and any other name
     * follows the night bit of the configuration.
     */
    var themeName = "auto"
    /**
     * Last requested screen orientation, unspecified by default. It is kept so applySystemBars can
     * apply it again to a new activity.
     */
    var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    /**
     * Open pickers waiting for a result, keyed by the request code built from requestCounter. A
     * code reused after 256 requests overwrites the older entry.
     */
    val pendingOpens = HashMap<Int, PendingOpen>()
    /**
     * Save pickers waiting for a result, keyed the same way. Each entry holds the request id
     * together with the request's first string.
     */
    val pendingSaves = HashMap<Int, Pair<Long, String>>()

    /** The image of the system clipboard as PNG bytes. */
    fun readClipboardImage(): ImageData {
        val result = ImageData()
        // Only the first clip item is examined, and only when it carries a URI, so a text clip
        // returns empty bytes.
        val clip = getClipboardManager().primaryClip ?: return result
        if (clip.itemCount == 0) return result
        val uri = clip.getItemAt(0).uri ?: return result
        val type = app.contentResolver.getType(uri)
        // The resolver's MIME type gates decoding, so a URI with no type or a non-image type is
        // ignored.
        if (type == null || !type.startsWith("image/")) return result
        try {
            val input = app.contentResolver.openInputStream(uri) ?: return result
            // use closes the stream even when decoding throws. decodeStream returns null for
            // undecodable data, which leaves the bytes empty.
            val bitmap = input.use { BitmapFactory.decodeStream(it) }
            if (bitmap != null) {
                val out = ByteArrayOutputStream()
                // The image is re-encoded as PNG whatever format the source had. PNG is lossless,
                // so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                result.bytes = out.toByteArray()
            }
        } catch (e: Exception) {
            // An unreadable image leaves the result empty.
        }
        return result
    }

    /** Put PNG bytes on the clipboard as an image. */
    fun copyImageToClipboard(request: ImageData) {
        try {
            // The cache path is always the same, so each copy overwrites the previous clipboard
            // image file.
            val dir = File(app.cacheDir, "clipboard")
            dir.mkdirs()
            val file = File(dir, "image.png")
            file.writeBytes(request.bytes)
            // The authority is the package name plus ".mygo.files". FileProvider throws unless a
            // provider with that authority covers the cache directory, and the catch below then
            // drops the copy.
            val uri = FileProvider.getUriForFile(
                app,
                app.packageName + ".mygo.files",
                file,
            )
            // The clip holds a content URI rather than bytes, so pasting apps read the file
            // through the provider.
            getClipboardManager().setPrimaryClip(
                ClipData.newUri(app.contentResolver, "image", uri),
            )
        } catch (e: Exception) {
            // Not copied; no error is reported.
        }
    }

    /** The text of the system clipboard. */
    fun readClipboardText(): ClipboardText {
        val result = ClipboardText()
        val clip = getClipboardManager().primaryClip
        if (clip != null && clip.itemCount > 0) {
            // coerceToText also turns a URI or intent item into text. As a result, found is true
            // whenever an item exists, even if its text comes out empty.
            result.text = clip.getItemAt(0).coerceToText(app).toString()
            result.found = true
        }
        return result
    }

    /**
     * The safe cast yields null both for an unknown id and for a view of another type.
     */
    fun getPageGroup(id: Long): AccessibilityHost? = viewsById[id] as? AccessibilityHost

    /** The web page with this id, or null when it is closed. */
    fun getWebPage(id: Long): WebViewHost? = viewsById[id] as? WebViewHost

    fun getClipboardManager(): ClipboardManager = app
        .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    fun getConnectivityManager(): ConnectivityManager = app
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Pixels per dp, used to turn runtime coordinates given in dp into pixels.
     */
    @JvmStatic
    fun getDisplayDensity(): Float = app.resources.displayMetrics.density

    fun sanitizeName(
        name: String?,
        fallback: String,
    ): String {
        // NUL characters and forward and back slashes are removed before trimming, so a name
        // cannot step into another directory. For example, "a/b.txt" becomes "ab.txt" and "../x"
        // becomes "..x".
        val cleaned = (name ?: "").replace("\u0000", "").replace("/", "").replace("\\", "").trim()
        // Null, blank, "." and ".." fall back, because those would name the directory itself or
        // its parent.
        if (cleaned.isBlank() || cleaned == "." || cleaned == "..") return fallback
        return cleaned
    }

    /** A file that does not exist yet: name, then name (2), name (3) … */
    fun uniqueFile(
        directory: File,
        name: String,
    ): File {
        // The directory is created first so the exists() checks run against a real folder.
        directory.mkdirs()
        var target = File(directory, name)
        var counter = 2
        while (target.exists()) {
            // The counter goes after the whole name, extension included. With "photo.jpg" and
            // "photo.jpg (2)" present, the result is "photo.jpg (3)".
            target = File(directory, "$name ($counter)")
            counter++
        }
        return target
    }

    /**
     * Returns null when the provider gives no cursor or no row. Callers pass that to sanitizeName,
     * which substitutes a fallback.
     */
    fun queryDisplayName(uri: Uri): String? {
        val cursor = app.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        ) ?: return null
        cursor.use {
            return if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** Copy a content URI into the destination directory and return the file that was written. */
    fun copyUriToFile(
        uri: Uri,
        destination: File,
    ): File {
        // The target is named from the provider's display name, cleaned and made unique, so a copy
        // never overwrites an existing file.
        val target = uniqueFile(destination, sanitizeName(queryDisplayName(uri), "file"))
        // A provider that returns no stream is turned into an IOException, so callers see one kind
        // of failure.
        val input = app.contentResolver.openInputStream(uri)
            ?: throw IOException("cannot open $uri")
        // use closes both streams, including when copying throws partway.
        input.use { stream ->
            FileOutputStream(target).use { output -> stream.copyTo(output) }
        }
        return target
    }

    /** Recursively copy a tree URI (SAF) under the destination. */
    fun copyTreeToDirectory(
        treeUri: Uri,
        destination: File,
    ): File {
        // The tree URI names a root document. Its id is needed both to name the target folder and
        // to list the children.
        val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
        val rootUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, rootDocumentId)
        val target = uniqueFile(destination, sanitizeName(queryDisplayName(rootUri), "directory"))
        // mkdirs returns false when the folder already exists, so isDirectory is checked before
        // failing.
        if (!target.mkdirs() && !target.isDirectory) throw IOException("cannot create ${target.absolutePath}")
        // A fresh visited set is created for each tree copy and shared by the whole recursion.
        copyDocumentChildren(treeUri, rootDocumentId, target, HashSet())
        return target
    }

    /** Copy the children of a document; visited ids guard against cycles. */
    fun copyDocumentChildren(
        treeUri: Uri,
        parentDocumentId: String,
        parent: File,
        visited: HashSet<String>,
    ) {
        // add returns false for an id already seen. That stops a document reachable twice from
        // being copied twice or looping forever.
        if (!visited.add(parentDocumentId)) return
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // A null cursor means the provider cannot list this document, and the whole copy is
        // aborted with an IOException.
        val query = app.contentResolver.query(childrenUri, projection, null, null, null)
            ?: throw IOException("cannot list $childrenUri")
        query.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val nameColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)
            while (cursor.moveToNext()) {
                // Rows without a document id are skipped. A null display name falls back to
                // "directory" or "file" through sanitizeName.
                val childId = cursor.getString(idColumn) ?: continue
                val childName = cursor.getString(nameColumn)
                val childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                // Only the exact directory MIME type recurses; every other row is copied as a
                // file, whatever its type.
                if (cursor.getString(mimeColumn) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    // This check comes before the folder is created, so an already visited
                    // directory leaves no empty folder behind.
                    if (visited.contains(childId)) continue
                    val childDirectory = uniqueFile(parent, sanitizeName(childName, "directory"))
                    if (!childDirectory.mkdirs() && !childDirectory.isDirectory) {
                        throw IOException("cannot create ${childDirectory.absolutePath}")
                    }
                    copyDocumentChildren(treeUri, childId, childDirectory, visited)
                } else {
                    copyUriToFile(childUri, parent)
                }
            }
        }
    }

    @JvmStatic
    fun buildNetworkState(): FlagsPayload {
        val state = FlagsPayload()
        // activeNetwork may be null, in which case the capabilities are null and connected is
        // false.
        val capabilities = getConnectivityManager().getNetworkCapabilities(getConnectivityManager().activeNetwork)
        state.connected = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Metered is read from the manager independently of the connected check.
        state.metered = getConnectivityManager().isActiveNetworkMetered
        return state
    }

    /**
     * A fresh snapshot is built on every call; nothing is cached.
     */
    fun getNetworkState(): FlagsPayload = buildNetworkState()

    /** The back callback is on while a stack has more than one page or the top page can go back itself. */
    @JvmStatic
    fun updateBackCallback() {
        // The top page is looked up before the scan because the fallback checks below need it.
        val page = currentPage()
        // Nothing is updated until an OnBackPressedCallback has been stored.
        val callback = backCallback ?: return
        var enabled = false
        // Root children are scanned from the topmost down. The first tabs or stack view decides,
        // and for tabs only the selected tab's stack counts.
        for (index in root.childCount - 1 downTo 0) {
            val childView: View = root.getChildAt(index)
            val stack: PageStack = when (childView) {
                is StackTabs -> childView.stacks.getOrNull(childView.selected)
                is PageStack -> childView
                else -> null
            } ?: continue
            // A stack with two or more pages enables back so it can pop. With one page, the
            // decision falls to the top page.
            enabled = stack.pages.size > 1
            break
        }
        if (!enabled) {
            // A single-page stack still enables back when the top page is a page group that can go
            // back, or a web view with history.
            enabled = (page as? AccessibilityHost)?.canNavigateBack == true ||
                (page as? WebViewHost)?.webView?.canGoBack() == true
        }
        callback.isEnabled = enabled
    }

    fun applySystemBars() {
        // Without an activity there is no window, so nothing changes.
        val host = activity ?: return
        val window = host.window
        val controller = WindowInsetsControllerCompat(window, host.window.decorView)
        val night = (host.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // true for "light", false for "dark", and for any other name true exactly when the
        // configuration is not in night mode.
        val lightBars = themeName == "light" || (themeName != "dark" && !night)
        controller.isAppearanceLightStatusBars = lightBars
        controller.isAppearanceLightNavigationBars = lightBars
        // Hidden bars can be brought back for a while by a swipe.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (fullscreen) controller.hide(WindowInsetsCompat.Type.systemBars()) else controller.show(519)
        // Applies the stored orientation again, so a new activity gets the last requested one.
        host.requestedOrientation = orientation
    }

    @JvmStatic
    fun resolveThemeColor(attribute: Int): Int {
        // The activity's themed context is preferred; without one, the wrapper context is used.
        val themed: Context = activity ?: context
        val attributes = themed.obtainStyledAttributes(intArrayOf(attribute))
        // Opaque white is returned when the theme defines no color for the attribute.
        val color = attributes.getColor(0, Color.WHITE)
        // The TypedArray is recycled right after reading, as the API requires.
        attributes.recycle()
        return color
    }

    /** Below Android 12, forces the chosen night mode onto the activity; true when the configuration changed. */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun applyNightMode(activity: MyGoActivity): Boolean {
        // From Android 12 on, setThemeMode uses UiModeManager instead, and this method does
        // nothing.
        if (Build.VERSION.SDK_INT < 31) {
            val resources = activity.resources
            val configuration = resources.configuration
            var mode = nightMode
            if (mode == 0) {
                // A stored 0 means follow the system, so the system's own night bits become the
                // target.
                mode = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            }
            if ((configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) != mode) {
                val updated = Configuration(configuration)
                // Only the night bits are replaced and the other uiMode bits are kept. For
                // example, a system in night mode with the activity in day mode gets the night
                // bits written in.
                updated.uiMode = (configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or mode
                resources.updateConfiguration(updated, resources.displayMetrics)
                // The activity's manifest theme is applied again with force, so theme attributes
                // resolve against the new mode. A value of 0 means the activity declares no theme.
                val themeResource = activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource
                if (themeResource != 0) {
                    activity.theme.applyStyle(themeResource, true)
                }
                // true tells the caller that the activity must be recreated to pick up the change.
                return true
            }
        }
        return false
    }

    fun getDeviceInfo(): SessionInfo {
        val info = SessionInfo()
        val packageManager = app.packageManager
        val packageInfo = packageManager.getPackageInfo(app.packageName, 0)
        info.appName = app.applicationInfo.loadLabel(packageManager).toString()
        // versionName may be null and is then reported as an empty string.
        info.versionName = packageInfo.versionName ?: ""
        info.packageName = app.packageName
        info.filesDir = app.filesDir.absolutePath
        info.cacheDir = app.cacheDir.absolutePath
        // The temporary directory is the cache directory as well.
        info.tempDir = app.cacheDir.absolutePath
        // Falls back to internal storage when no external files directory is available.
        info.externalFilesDir = (app.getExternalFilesDir(null) ?: app.filesDir).absolutePath
        info.resourcesDir = File(app.filesDir, "mygo-resources").absolutePath
        // The system locales as BCP-47 tags, most preferred first.
        val locales = app.resources.configuration.locales
        info.locales = (0 until locales.size()).map { locales[it].toLanguageTag() }
        val locale = Locale.getDefault(Locale.Category.FORMAT)
        info.formatLocale = locale.toLanguageTag()
        // Calendar counts Sunday as 1, so subtracting one gives 0 for Sunday and 1 for Monday.
        info.firstDayOfWeek = (Calendar.getInstance(locale).firstDayOfWeek - 1).toLong()
        // Follows the user's 12/24-hour setting rather than the locale alone.
        info.hourCycle = if (DateFormat.is24HourFormat(app)) 24L else 12L
        info.osName = "Android"
        info.osVersion = Build.VERSION.RELEASE
        info.deviceModel = Build.MODEL
        info.debug = debug
        // Headless means that no activity is attached at this moment.
        info.headless = activity == null
        return info
    }

    /** Context menu anchored at x/y (dp) over the root; replies with the chosen item id, or 0. */
    fun showPopupMenu(request: ScreenUpdate) {
        val pageGroup = getPageGroup(request.viewId)
        val host = activity
        // The menu is shown only when a page group or a top page exists; the popup itself anchors
        // to the marker created below.
        val anchor: View? = pageGroup?.container ?: currentPage()?.getAnchorView()
        if (host != null && anchor != null) {
            val marker = View(host)
            val density = getDisplayDensity()
            // A 1×1 marker is placed at the requested point in pixels. For example, x of 100 dp at
            // density 2.75 becomes a left margin of 275.
            val params = FrameLayout.LayoutParams(1, 1)
            params.leftMargin = (request.x * density).toInt()
            params.topMargin = (request.y * density).toInt()
            root.addView(marker, params)
            val popup = PopupMenu(host, marker)
            // Items are a sequence of records, each a long id, a string label, an enabled flag and
            // a checked flag, read until the bytes run out.
            val reader = BinaryMessageWriter(request.items)
            var menuGroup = 0
            var order = 0
            while (reader.position < reader.bytes.size) {
                val id = reader.readLong()
                val label = reader.readString()
                val enabled = reader.readBoolean()
                val checked = reader.readBoolean()
                // An id of 0 separates groups.
                if (id == 0L) {
                    // Each separator advances the group number. order counts only real items, so
                    // it stays dense.
                    menuGroup++
                    continue
                }
                // The id is truncated to Int for the menu, and that Int is what comes back in the
                // reply.
                val menuItem = popup.menu.add(menuGroup, id.toInt(), order, label)
                order++
                menuItem.isEnabled = enabled
                if (checked) {
                    // Only checked items are made checkable; unchecked items stay plain.
                    menuItem.isCheckable = true
                    menuItem.isChecked = true
                }
            }
            // Stays 0 unless an item is clicked, so closing the menu without a choice replies 0.
            var chosenId = 0
            popup.setOnMenuItemClickListener { item ->
                chosenId = item.itemId
                true
            }
            // The reply is sent from the dismiss listener, which also runs when the menu closes
            // without a pick, so a shown menu always answers.
            popup.setOnDismissListener {
                // The marker is removed once the menu is gone.
                root.removeView(marker)
                // Message type 18 with the caller's callback id, followed by the chosen id.
                val reply = MessageDispatcher.newMessage(18L, request.callbackId)
                reply.writeLong(chosenId.toLong())
                MessageDispatcher.send(Looper.myLooper(), reply.toByteArray())
            }
            // Posted so that the marker added above has been laid out when the popup anchors to
            // it.
            root.post { popup.show() }
            return
        }
        // Without an activity or an anchor, the caller still gets an answer, with id 0.
        val reply = MessageDispatcher.newMessage(18L, request.callbackId)
        reply.writeLong(0L)
        MessageDispatcher.send(Looper.myLooper(), reply.toByteArray())
    }

    /** The top page: the last page of the top sheet, else the deepest shown view. */
    fun currentPage(): PopupLayoutTracker? {
        // A page inside an open sheet wins over everything else.
        val sheetPage = PageStackManager.openSheets.lastOrNull()?.stack?.pages?.lastOrNull()?.sheetContent
        if (sheetPage != null) return sheetPage
        // Only views that are currently shown take part; when none are, the result is null.
        return viewsById.values.filter { it.getAnchorView().isShown }.maxByOrNull { child ->
            // Stacking depth from the child indices on the way up to the root, 64 per level.
            var depth = 0
            var view: View? = child.getAnchorView()
            while (view != null && view !== root) {
                // The walk stops at a view whose parent is not a ViewGroup, such as one detached
                // from the hierarchy.
                val parent = view.parent as? ViewGroup ?: break
                // Each step up multiplies by 64 and adds the index in the next parent, so the
                // index nearest the child ends up most significant. A view at index 2 in a group
                // at index 1 of the root scores 2*64+1 = 129.
                depth = depth * 64 + parent.indexOfChild(view)
                view = parent
            }
            depth
        }
    }

    fun requestNotification(request: RemoteNodeData) {
        val host = activity
        // From Android 13, posting needs a runtime permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            app.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            // Without an activity no dialog can be shown, so the request fails right away.
            if (host == null) {
                val reply = HostSupport.notificationReply(request.id, "mygo: notifications are not allowed")
                MessageDispatcher.send(Looper.myLooper(), reply)
                return
            }
            pendingNotifications.add(request)
            // Only the request that makes the queue non-empty asks for the permission. Later
            // requests wait in the queue for that same dialog.
            if (pendingNotifications.size == 1) {
                host.requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 28026)
            }
            return
        }
        // With the permission held, or below Android 13, the notification is posted at once.
        postNotification(request)
    }

    fun openDocuments(request: OpenRequest) {
        val directory = request.directory
        val id = request.id
        val host = activity
        // With no window to start a picker from, the caller gets an empty file list and no error.
        if (host == null) {
            MessageDispatcher.send(Looper.myLooper(), HostSupport.filesReply(id, emptyList(), ""))
            return
        }
        // Wraps at 256: after 255 comes 0, so the codes cycle through 28160..28415.
        requestCounter = (requestCounter + 1) and 0xff
        val code = requestCounter + 28160
        // The entry is stored before the activity starts, so the result can be matched back to the
        // request by its code.
        pendingOpens[code] = PendingOpen(id, directory)
        val intent: Intent
        if (directory) {
            intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
        } else {
            intent = Intent("android.intent.action.OPEN_DOCUMENT")
            intent.addCategory("android.intent.category.OPENABLE")
            // Extensions are lower-cased and mapped to MIME types; unknown extensions drop out.
            val types = request.extensions.mapNotNull {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.ROOT))
            }
            val unique = LinkedHashSet(types).toList()
            intent.type = if (unique.size == 1) unique[0] else "*/*"
            if (unique.size > 1) {
                intent.putExtra("android.intent.extra.MIME_TYPES", unique.toTypedArray())
            }
            // The multiple flag applies only to file picks; a tree pick returns a single folder.
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", request.multiple)
        }
        // Asks for read access to the returned URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        host.startActivityForResult(intent, code)
    }

    /** Lays out the children of a page group from the encoded places: bounds, frame and regions. */
    fun placeChildren(request: PlacesRequest) {
        // Unknown ids and ids that are not page groups are ignored.
        val group = getPageGroup(request.id) ?: return
        val places = request.places
        val placements = group.overlays
        val container = group.container
        val reader = BinaryMessageWriter(places)
        // Every rectangle is scaled by this factor as readRect reads it.
        val scale = AccessibilityHost.density()
        val seen = HashSet<OverlayVisibility>()
        var position = 0
        // Each record is a child id, its bounds, its frame, a region count and that many regions.
        while (reader.position < reader.bytes.size) {
            val childId = reader.readLong()
            val bounds = with(AccessibilityHost) { reader.readRect(scale) }
            val frame = with(AccessibilityHost) { reader.readRect(scale) }
            val count = reader.readLong().toInt()
            val regions = ArrayList<Rect>(count)
            for (index in 0 until count) {
                regions.add(with(AccessibilityHost) { reader.readRect(scale) })
            }
            // The whole record is read before this lookup, so an unknown child is skipped without
            // losing the read position.
            val placement = placements.firstOrNull { it.host.sessionId == childId } ?: continue
            val child = placement.host
            val frameView = placement.container
            val frameParams = frameView.layoutParams as FrameLayout.LayoutParams
            frameParams.leftMargin = frame.left
            frameParams.topMargin = frame.top
            frameParams.width = frame.width()
            frameParams.height = frame.height()
            frameView.layoutParams = frameParams
            val childParams = child.getAnchorView().layoutParams as FrameLayout.LayoutParams
            // Child margins are relative to the frame. Bounds left 120 with frame left 100 gives a
            // margin of 20.
            childParams.leftMargin = bounds.left - frame.left
            childParams.topMargin = bounds.top - frame.top
            childParams.width = bounds.width()
            childParams.height = bounds.height()
            child.getAnchorView().layoutParams = childParams
            // The frame is redrawn after the new layout has been applied.
            child.getAnchorView().post { placement.container.invalidate() }
            // The frame rectangle and the regions are stored on the placement before it is
            // activated.
            placement.bounds = frame
            placement.regions = regions
            placement.setVisible(true)
            // Frames are reordered to match record order, so later records draw above earlier
            // ones. A frame is moved only when it is out of place.
            if (container.indexOfChild(frameView) != position) {
                container.removeView(frameView)
                container.addView(frameView, position)
            }
            // Counts only placed children, so skipped records leave no gaps in the order.
            position++
            seen.add(placement)
        }
        // Children absent from this update are deactivated, not removed.
        for (placement in placements) {
            if (!seen.contains(placement)) {
                placement.setVisible(false)
            }
        }
    }

    fun callPlugin(request: KeyValueRecord) {
        val name = request.label
        if (ViewFactory.nameRegistry[name] != null) {
            throw ClassCastException()
        }
        // When no plugin is registered under the name, the reply is tag 14 with the request id, an
        // empty string, this error text and the code "NoPlugin".
        val error = "no plugin $name in this app"
        val reply = BinaryMessageWriter()
        reply.writeTag(14L)
        reply.writeLong(request.id)
        reply.writeString("")
        reply.writeString(error)
        reply.writeString("NoPlugin")
        MessageDispatcher.send(Looper.myLooper(), reply.toByteArray())
    }

    fun postNotification(request: RemoteNodeData) {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val priority = request.priority
        val group = request.group
        val subtext = request.subtext
        val silent = request.silent
        // Priority 1 picks the passive channel regardless of the silent flag.
        val passive = priority == 1L
        val channel = if (passive) {
            "mygo.passive"
        } else if (silent) {
            "mygo.silent"
        } else {
            "mygo"
        }
        // A channel is created only once; an existing channel keeps its settings. All three
        // channels take the app label as their name.
        if (manager.getNotificationChannel(channel) == null) {
            // Minimum, low and default importance go with the passive, silent and default channel.
            val importance = if (passive) NotificationManager.IMPORTANCE_MIN else if (silent) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(channel, getDeviceInfo().appName, importance))
        }
        var tag = request.tag
        if (tag.isEmpty()) {
            // An untagged notification gets a unique tag from the clock, so it never replaces an
            // earlier one.
            tag = System.nanoTime().toString()
        }
        // Tapping reopens the activity with the tag in an extra. SINGLE_TOP reuses the activity
        // when it is already on top.
        val intent = Intent(app, MyGoActivity::class.java).putExtra("mygo.notification", tag)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The tag's hash is the request code, so each tag gets its own PendingIntent.
        // UPDATE_CURRENT refreshes the extra when an existing one is reused.
        val pending = PendingIntent.getActivity(
            app,
            tag.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification.Builder(app, channel).setSmallIcon(app.applicationInfo.icon)
            .setContentTitle(request.title).setContentText(request.text).setContentIntent(pending)
            .setAutoCancel(true)
        if (subtext.isNotEmpty()) {
            builder.setSubText(subtext)
        }
        if (group.isNotEmpty()) {
            builder.setGroup(group)
        }
        // Posting again with the same tag and id 0 replaces the earlier notification with that
        // tag.
        manager.notify(tag, 0, builder.build())
        // Success is reported with an empty error string.
        MessageDispatcher.send(Looper.myLooper(), HostSupport.notificationReply(request.id, ""))
    }

    /** Pushes a view as a new page onto the stack of another view, sliding it in when animated. */
    fun pushPage(request: StringRecord) {
        // Both views must still be registered; otherwise the push is dropped.
        val from = viewsById[request.id] ?: return
        val pushed = viewsById[request.pushedId] ?: return
        val title = request.title
        val animated = request.animated
        val modal = request.modal
        val stacks = PageStackManager.stacks
        val key = from.sessionId
        // The stack is keyed by the id of the view pushed from. A view without a stack gets one
        // created around it first.
        var stack = stacks[key]
        if (stack == null) {
            PageStackManager.openStack(from)
            stack = stacks[key]!!
        }
        val index = stack.pages.indexOfFirst { it.sheetContent === from }
        // Pushing from a page below the top first pops everything above it, without animation.
        if (index >= 0 && index < stack.pages.size - 1) {
            PageStackManager.popPagesFrom(stack, index + 1, false)
        }
        // Taken before adding, so this is the page about to be covered.
        val previous = stack.pages.lastOrNull()
        val page = PageStackManager.createPage(pushed, title, true)
        val container = page.container
        page.hidesTabBar = modal
        stack.pages.add(page)
        // The pushed view is registered under the same stack, so pushes from it, setTitle and
        // setBackgroundColor all find it.
        stacks[pushed.sessionId] = stack
        stack.addView(container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        stack.tabs?.let { PageStackManager.updateTabBarVisibility(it) }
        // Relayout and chrome run before the animation, so the new page starts with its final size
        // and bars.
        PageStackManager.refreshContentPadding()
        PageStackManager.applyBarColor(pushed)
        if (animated && stack.width > 0) {
            // The new page slides in from the right edge over 250 ms while the covered page moves
            // a quarter of the width left. At 1080 px wide, the new page goes from 1080 to 0 and
            // the old one to -270.
            container.translationX = stack.width.toFloat()
            container.animate().translationX(0f).setDuration(250L)
                .withEndAction { previous?.container?.visibility = View.INVISIBLE }.start()
            previous?.container?.animate()?.translationX(-stack.width * 0.25f)?.setDuration(250L)?.start()
        } else if (previous != null) {
            previous.container.visibility = View.INVISIBLE
        }
        // The page count has changed, so back handling is evaluated again.
        updateBackCallback()
    }

    /**
     * Cancels every notification of the app, tagged or not.
     */
    fun cancelNotifications() {
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    fun saveDocument(request: TypedValueRecord) {
        val name = request.extra as String
        val id = request.id
        val host = activity
        // With no window, the caller gets an empty list with an error text.
        if (host == null) {
            MessageDispatcher.send(
                Looper.myLooper(),
                HostSupport.filesReply(id, emptyList(), "mygo: no window to save from"),
            )
            return
        }
        // Uses the same rolling request code as openDocuments, so open and save requests share one
        // code space.
        requestCounter = (requestCounter + 1) and 0xff
        val code = requestCounter + 28160
        // Keyed by code, this holds the caller's id and the request's first string for when the
        // picker returns.
        pendingSaves[code] = Pair(id, request.value as String)
        // The MIME type follows the suggested name: "report.PDF" gives pdf and application/pdf,
        // and unknown extensions use application/octet-stream.
        val extension = File(name).extension.lowercase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val intent = Intent("android.intent.action.CREATE_DOCUMENT")
            .addCategory("android.intent.category.OPENABLE").setType(mime)
            .putExtra("android.intent.extra.TITLE", name)
        host.startActivityForResult(intent, code)
    }

    /** Stores status and headers (key, value pairs) of a pending response and releases its waiter. */
    fun completeResponse(request: IdValueRecord) {
        val headers = request.payload as List<String>
        // Responses that are no longer pending are ignored.
        val pending = RequestRegistry.pendingRequests[request.id] ?: return
        pending.statusCode = request.number.toInt()
        var index = 0
        // Headers come as a flat key, value list; a trailing key without a value is skipped.
        while (index + 1 < headers.size) {
            val key = headers[index]
            val existing = pending.headers[key]
            // Repeated keys are joined with ", ". For example, Set-Cookie a followed by Set-Cookie
            // b gives "a, b".
            pending.headers[key] = if (existing != null) existing + ", " + headers[index + 1] else headers[index + 1]
            index += 2
        }
        // Counted down last, so the waiting thread sees the status and headers already set.
        pending.latch.countDown()
    }

    fun getScreenSize(): Point3D {
        val size = Point3D()
        val metrics = app.resources.displayMetrics
        val density = metrics.density.toDouble()
        // Sizes are in dp: 1080 px at density 2.625 gives 411.43.
        size.width = metrics.widthPixels / density
        size.height = metrics.heightPixels / density
        size.density = density
        return size
    }

    /** Reads a secret stored as IV (12 bytes) followed by the AES-GCM ciphertext. */
    fun readSecret(request: SecretRequest): SecretResult {
        // This is the same private preferences file that writeSecret uses.
        val preferences = app.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
        val result = SecretResult()
        // The key joins the request's two strings with a NUL between them, matching writeSecret.
        // No entry means not found, with no error.
        val encoded = preferences.getString(request.service + "\u0000" + request.account, null)
            ?: return result
        try {
            val decoded = Base64.decode(encoded, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit tag and the first 12 bytes as the IV, matching the layout writeSecret
            // stores.
            cipher.init(Cipher.DECRYPT_MODE, HostSupport.secretKey(), GCMParameterSpec(128, decoded, 0, 12))
            // doFinal checks the tag. Altered data or a different key makes it throw, which sets
            // error and leaves found false.
            result.value = cipher.doFinal(decoded, 12, decoded.size - 12)
            result.found = true
        } catch (e: Exception) {
            result.error = "mygo: keystore: " + e.message
        }
        return result
    }

    fun writeSecret(request: StoredSecret): TextRecord {
        val preferences = app.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
        val result = TextRecord(5)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No parameters are given, so the cipher generates the IV, which is read back on the
            // next line.
            cipher.init(Cipher.ENCRYPT_MODE, HostSupport.secretKey())
            val iv = cipher.iv
            val sealed = cipher.doFinal(request.value)
            // The IV comes first, then the ciphertext with its tag, so readSecret can split at
            // byte 12.
            val combined = iv + sealed
            // apply writes asynchronously, so an empty error does not mean the value is already on
            // disk.
            preferences.edit()
                .putString(
                    request.service + "\u0000" + request.account,
                    Base64.encodeToString(combined, Base64.NO_WRAP),
                ).apply()
        } catch (e: Exception) {
            // Any cipher or keystore failure is returned as text, and nothing is stored.
            result.text = "mygo: keystore: " + e.message
        }
        return result
    }

    fun setThemeMode(request: TextRecord) {
        val mode = request.text
        // Below Android 12, the mode is stored and forced onto the activity's configuration.
        if (Build.VERSION.SDK_INT < 31) {
            nightMode = when (mode) {
                "dark" -> Configuration.UI_MODE_NIGHT_YES
                "light" -> Configuration.UI_MODE_NIGHT_NO
                else -> 0
            }
            // Runs on the main thread, and the activity is recreated only when applyNightMode
            // reports a change.
            Handler(Looper.getMainLooper()).post {
                activity?.let { if (applyNightMode(it)) it.recreate() }
            }
            return
        }
        val manager = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        // From Android 12, the system applies the app's night mode itself; any other name means
        // auto.
        manager.setApplicationNightMode(
            when (mode) {
                "dark" -> UiModeManager.MODE_NIGHT_YES
                "light" -> UiModeManager.MODE_NIGHT_NO
                else -> UiModeManager.MODE_NIGHT_AUTO
            },
        )
        // The system tells a running activity itself; without one, DeferredAction tells the native side.
        Handler(Looper.getMainLooper()).post(DeferredAction(0))
    }

    fun setBackgroundColor(request: LongPair) {
        val view = viewsById[request.first] ?: return
        // The runtime packs red, green, blue and alpha from the high byte down, so 0x11223344
        // becomes Android ARGB 0x44112233.
        val rgba = request.second
        // RGBA from the runtime to Android's ARGB.
        view.backgroundColor = (((rgba ushr 8) and 0xffffffL) or ((rgba and 0xffL) shl 24)).toInt()
        view.applyBackgroundColor(view.backgroundColor)
        val key = view.sessionId
        // A sheet that shows this view is updated as well.
        PageStackManager.sheetsById[key]?.let { PageStackManager.applySheetBackground(it) }
        val stack = PageStackManager.stacks[key] ?: return
        val page = stack.pages.firstOrNull { it.sheetContent === view }
        // The page's toolbar takes the same background color.
        page?.toolbar?.setBackgroundColor(view.backgroundColor)
        val tabs = stack.tabs
        // System-bar chrome changes only for a stack that is the selected tab of a tab host, and
        // then only when this view is its top page.
        if (tabs == null || tabs.stacks.getOrNull(tabs.selected) !== stack) {
            return
        }
        if (stack.pages.lastOrNull()?.sheetContent === view) {
            PageStackManager.applyBarColor(view)
        }
    }

    fun setPageMenu(request: Snapshot) {
        val view = viewsById[request.viewId] ?: return
        PageStackManager.setPageMenu(view, request)
    }

    /** Orientation bits (1, 2 portrait; 4, 8 landscape) to an ActivityInfo screen orientation. */
    fun setOrientation(request: LongArg) {
        val mask = request.value.toInt()
        val portrait = (mask and 3) != 0
        val landscape = (mask and 0xc) != 0
        // Mask 0 means no preference and gives unspecified. Bits from both groups, such as 5, give
        // full user. Otherwise the table maps single choices, and a mix like 12 (both landscape
        // bits) falls to else and gives sensor landscape.
        val requested = if (mask == 0) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (portrait && landscape) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_USER
        } else {
            when (mask) {
                1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                2 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                3 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                4 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                8 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> if (landscape) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
        // The value is remembered so applySystemBars can apply it again; with no activity, only
        // the stored value changes.
        orientation = requested
        activity?.requestedOrientation = requested
    }

    fun setTabTitles(request: TypedValueRecord): TextRecord {
        val view = viewsById[request.id]
        if (view != null) {
            val titles = request.value as List<String>
            val hideTabs = request.extra as BooleanArray
            val key = view.sessionId
            val stack = PageStackManager.stacks[key]
            if (stack != null) {
                // The view must be a page in its own stack; otherwise nothing changes.
                val index = stack.pages.indexOfFirst { it.sheetContent === view }
                if (index >= 0) {
                    val page = stack.pages[index]
                    val container = page.container
                    val titleTabs = PageStackManager.pageStates
                    // Existing state marks title tabs as active for this view and remembers how to
                    // undo them.
                    val state = titleTabs[key]
                    // An empty title list turns title tabs off.
                    if (titles.isEmpty()) {
                        if (state != null) {
                            titleTabs.remove(key)
                            stack.tabs?.let { PageStackManager.updateTabBarVisibility(it) }
                            val toolbar = page.toolbar
                            if (toolbar != null) {
                                // A toolbar that was created for the title tabs is removed; one
                                // that existed before gets its saved title back.
                                if (state.createdToolbar) {
                                    container.removeView(toolbar)
                                    page.toolbar = null
                                } else {
                                    toolbar.title = state.previousTitle
                                    PageStackManager.updateNavigationIcon(toolbar, view, index)
                                }
                            }
                        }
                    } else {
                        var toolbar = page.toolbar
                        // The first activation records whether the toolbar had to be created and
                        // what its previous title was, for the undo above.
                        if (state == null) {
                            val created = toolbar == null
                            if (toolbar == null) {
                                toolbar = PageStackManager.createToolbar(view, titles.first())
                                container.addView(toolbar, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                                page.toolbar = toolbar
                                // Adding a toolbar changes the page height, so layout runs again.
                                PageStackManager.refreshContentPadding()
                            }
                            titleTabs[key] = TabGroup(titles.size, toolbar.title?.toString() ?: "", created, hideTabs)
                        }
                        // Later calls only update the count and the hide flags.
                        titleTabs[key]?.titleCount = titles.size
                        titleTabs[key]?.hiddenTabs = hideTabs
                        // The toolbar shows the first title.
                        toolbar!!.title = titles.first()
                        PageStackManager.updateNavigationIcon(toolbar, view, index)
                        stack.tabs?.let { PageStackManager.updateTabBarVisibility(it) }
                    }
                }
            }
        }
        // The same reply is returned whether or not anything changed.
        return TextRecord(12)
    }

    /** An empty badge removes it; a number shows as count, anything else as text. */
    fun setTabBadge(request: IdValueRecord) {
        // Unknown tab hosts are ignored.
        val tabs = PageStackManager.stackTabs[request.id] ?: return
        val index = request.number.toInt()
        val badge = request.payload as String
        if (badge.isEmpty()) {
            tabs.bar.removeBadge(index)
            return
        }
        val drawable = tabs.bar.getOrCreateBadge(index)
        // "7" shows 7, "-3" shows 0 through max, and "new" shows as text.
        val number = badge.toIntOrNull()
        if (number != null) {
            drawable.number = max(0, number)
        } else {
            drawable.text = badge
        }
    }

    fun setTitle(request: KeyValueRecord) {
        val view = viewsById[request.id] ?: return
        val title = request.label
        // While title tabs are active, the toolbar shows the first tab title, so plain titles are
        // ignored.
        if (PageStackManager.pageStates.containsKey(view.sessionId)) return
        val stack = PageStackManager.stacks[view.sessionId] ?: return
        stack.pages.firstOrNull { it.sheetContent === view }?.toolbar?.title = title
    }

    fun share(request: ShareRequest) {
        val files = request.files
        val id = request.id
        val host = activity
        if (host == null) {
            MessageDispatcher.send(Looper.myLooper(), HostSupport.shareReply(id, "mygo: no window to share from"))
            return
        }
        // Text and URL are joined by a newline, skipping empty ones: text "Hi" and URL "x" give
        // "Hi\nx".
        val text = listOf(request.text, request.url).filter { it.isNotEmpty() }.joinToString("\n")
        // Each path becomes a content URI from the app's FileProvider.
        val uris = ArrayList(files.map { FileProvider.getUriForFile(app, app.packageName + ".mygo.files", File(it)) })
        val intent: Intent = if (uris.size > 1) {
            Intent("android.intent.action.SEND_MULTIPLE").setType("*/*")
                .putParcelableArrayListExtra("android.intent.extra.STREAM", uris)
        } else if (uris.size == 1) {
            val extension = File(files[0]).extension.lowercase(Locale.ROOT)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
            Intent("android.intent.action.SEND").setType(mime)
                .putExtra("android.intent.extra.STREAM", uris[0])
        } else {
            Intent("android.intent.action.SEND").setType("text/plain")
        }
        if (uris.isNotEmpty()) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // All URIs also go into ClipData, so the read-grant flag covers every one of them.
            val clip = ClipData.newRawUri(null, uris[0])
            for (uri in uris.drop(1)) {
                clip.addItem(ClipData.Item(uri))
            }
            intent.clipData = clip
        }
        if (text.isNotEmpty()) {
            intent.putExtra("android.intent.extra.TEXT", text)
        }
        try {
            // A chooser is always shown, even when only one app could take the share.
            host.startActivity(Intent.createChooser(intent, null))
            // Success is reported as soon as the chooser starts, not when the target finishes. The
            // flag tells whether this runs on the main thread.
            MyGoNative.event(HostSupport.shareReply(id, ""), Looper.myLooper() == Looper.getMainLooper())
        } catch (e: Exception) {
            // A failure to start the chooser is reported with the exception text.
            MessageDispatcher.send(Looper.myLooper(), HostSupport.shareReply(id, e.toString()))
        }
    }

    fun shareFile(request: TextRecord) {
        // Without an activity, the call does nothing and sends no reply.
        val host = activity ?: return
        val file = File(request.text)
        val uri = FileProvider.getUriForFile(app, app.packageName + ".mygo.files", file)
        val extension = file.extension.lowercase(Locale.ROOT)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
        val intent = Intent("android.intent.action.SEND").setType(mime)
            .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        host.startActivity(Intent.createChooser(intent, null))
    }

    /** Adds a view as a new tab with its own stack; an existing stack of the view is replaced. */
    fun addTab(request: SessionHeader) {
        val view = viewsById[request.viewId] ?: return
        val title = request.title
        val icon = request.icon
        val viewContext = view.context
        val key = view.sessionId
        val tabs = PageStackManager.stackTabs[request.tabHostId] ?: return
        val stacks = PageStackManager.stacks
        // A view that already heads a stack is moved into the tab host.
        val existing = stacks[key]
        if (existing != null) {
            // A stack standing directly on the root is removed from the root, and the root change
            // is signalled.
            if (existing.tabs == null) {
                root.removeView(existing)
                PageStackManager.postLayoutUpdate()
            }
            stacks.remove(key)
        }
        val stack = PageStack(viewContext)
        stack.tabs = tabs
        // An empty title gives the page no title.
        val page = PageStackManager.createPage(view, if (title.isEmpty()) null else title, false)
        stack.pages.add(page)
        stack.addView(page.container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        stacks[key] = stack
        // The new tab's position serves as both its menu item id and its order, so tabs are
        // numbered 0, 1, 2 in insertion order.
        val position = tabs.stacks.size
        tabs.stacks.add(stack)
        tabs.content.addView(stack, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val item = tabs.bar.menu.add(0, position, position, title)
        if (icon.isNotEmpty()) {
            // Icon bytes are decoded as an image; undecodable bytes leave the tab without an icon.
            val bitmap = BitmapFactory.decodeByteArray(icon, 0, icon.size)
            if (bitmap != null) {
                item.icon = BitmapDrawable(viewContext.resources, bitmap)
            }
        }
    }

    fun measureFont(request: TextSpanInfo): Matrix4 {
        val metrics = Matrix4()
        // TypefaceCache.sharedPaint and TypefaceCache.measureBounds are shared, so measuring holds the
        // same lock as renderText.
        synchronized(TypefaceCache.instance) {
            val paint = TypefaceCache.obtainPaint(request.family, request.size, request.weight, request.italic, false, false)
            val fontMetrics = paint.fontMetrics
            // Android's ascent is negative above the baseline, so it is negated into a positive
            // distance.
            metrics.ascent = -fontMetrics.ascent.toDouble()
            metrics.descent = fontMetrics.descent.toDouble()
            val bounds = TypefaceCache.measureBounds
            paint.getTextBounds("x", 0, 1, bounds)
            // The top of the bounds of "x" is also negative, which gives the x-height as a
            // positive value.
            metrics.xHeight = -bounds.top.toDouble()
            if (Build.VERSION.SDK_INT >= 29) {
                metrics.underlinePosition = paint.underlinePosition.toDouble()
                metrics.underlineThickness = paint.underlineThickness.toDouble()
                metrics.strikeThroughPosition = -paint.strikeThruPosition.toDouble()
            } else {
                // Before Android 10 these are estimated from the size. Size 28 gives an underline
                // at 2.8, a thickness of 2.0, and a strike-through at half the x-height.
                val size = request.size
                metrics.underlinePosition = size / 10
                metrics.underlineThickness = max(size / 14, 1.0)
                metrics.strikeThroughPosition = metrics.xHeight / 2
            }
        }
        return metrics
    }

    fun getAppearance(): ToggleState {
        val appearance = ToggleState()
        // Prefers the activity configuration, which applyNightMode may have changed.
        val configuration = (activity ?: app).resources.configuration
        // A forced night mode overrides the configuration.
        val mode = if (nightMode == 0) configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK else nightMode
        appearance.darkMode = mode == Configuration.UI_MODE_NIGHT_YES
        val sdk = Build.VERSION.SDK_INT
        // From Android 12 the system accent is used, earlier the theme's colorAccent. 0xFF6200EE
        // becomes 0x6200EEFF, and the masks also drop the sign extension from toLong.
        val accent = (
            if (sdk >= 31) {
                app.getColor(android.R.color.system_accent1_600)
            } else {
                resolveThemeColor(android.R.attr.colorAccent)
            }
            ).toLong()
        // ARGB to RGBA.
        appearance.accentColor = ((accent ushr 24) and 0xffL) or ((accent and 0xffffffL) shl 8)
        // Reduced motion is reported when animations are turned off entirely (scale 0). A missing
        // setting counts as 1.
        appearance.reduceMotion =
            Settings.Global.getFloat(app.contentResolver, "animator_duration_scale", 1.0f) == 0.0f
        if (sdk >= 34) {
            val manager = app.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            // Contrast is read only from Android 14 on, and a value above 0.5 counts as high.
            // Earlier versions leave highContrast unset here.
            appearance.highContrast = manager.contrast > 0.5f
        }
        appearance.fontScale = configuration.fontScale.toDouble()
        return appearance
    }

    fun getTimeZone(): TextRecord {
        val result = TextRecord(8)
        // The zone id, such as "Europe/Berlin".
        result.text = TimeZone.getDefault().id
        return result
    }

    /** Starts a stereo float PCM stream at the sample rate with a buffer of at least the given milliseconds. */
    fun startAudio(request: LongPair): TextRecord {
        val sampleRate = request.first
        val result = TextRecord(1)
        try {
            val rate = sampleRate.toInt()
            val format = AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT).build()
            // The platform minimum wins when the requested buffer is smaller.
            val minBufferSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT)
            // A stereo float frame is 8 bytes (2 channels × 4 bytes), so 48000 Hz and 20 ms give
            // 48000*20/1000*8 = 7680 bytes.
            val bufferSize = (sampleRate * request.second / 1000 * 8).toInt()
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                )
                .setAudioFormat(format).setBufferSizeInBytes(max(minBufferSize, bufferSize))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build()
            // Playback starts before any samples are written, and the track is kept in
            // ResultFactory.
            track.play()
            ResultFactory.audioTrack = track
        } catch (e: Exception) {
            // Any failure while building or starting is returned as text, and no track is stored.
            result.text = "audio: $e"
        }
        return result
    }

    fun getBattery(): BatteryState {
        val state = BatteryState()
        val manager = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Capacity is a percentage, so 85 becomes 0.85.
        state.level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) / 100.0
        state.charging = manager.isCharging
        state.powerSave = (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
        return state
    }

    /** PNG snapshot of a web page. */
    fun snapshot(request: LongPair) {
        // The second value is the callback id for the reply.
        val callback = request.second
        val page = getWebPage(request.first)
        if (page == null) {
            MessageDispatcher.send(
                Looper.myLooper(),
                HostSupport.snapshotReply(callback, ByteArray(0), "mygo: the window is closed"),
            )
            return
        }
        val webView = page.webView
        // A view that has not been laid out has zero size and cannot be drawn.
        if (webView.width != 0 && webView.height != 0) {
            // Draws the current content, at its on-screen size, into a full-color bitmap.
            val bitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
            webView.draw(Canvas(bitmap))
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // Recycled once compressed, since only the PNG bytes are sent.
            bitmap.recycle()
            MessageDispatcher.send(Looper.myLooper(), HostSupport.snapshotReply(callback, out.toByteArray(), ""))
            return
        }
        MessageDispatcher.send(
            Looper.myLooper(),
            HostSupport.snapshotReply(callback, ByteArray(0), "mygo: the page shows nothing"),
        )
    }

    fun watchNetwork() {
        // Registration happens once per process; later calls return immediately.
        if (networkWatching) return
        networkWatching = true
        // The watcher receives a builder for the state rather than a snapshot, so each callback
        // can report current values.
        getConnectivityManager().registerDefaultNetworkCallback(NetworkWatcher(ResultTask(0)))
    }

    fun closeView(request: LongArg) {
        // Unknown ids are ignored, and the view leaves the registry first.
        val view = viewsById.remove(request.value) ?: return
        val group = view.editor
        // A child of a page group is removed along with its frame and placement, and navigation is
        // never touched.
        if (group != null) {
            val placements = group.overlays
            val index = placements.indexOfFirst { it.host === view }
            if (index >= 0) {
                group.container.removeView(placements[index].container)
                placements.removeAt(index)
            }
            view.release()
            return
        }
        // Other views are detached, and their title-tab, chrome and stack entries are dropped.
        PageStackManager.dismissTarget(view)
        val key = view.sessionId
        PageStackManager.pageStates.remove(key)
        PageStackManager.pageMenus.remove(key)
        val stack = PageStackManager.stacks.remove(key)
        stack?.pages?.removeAll { it.sheetContent === view }
        view.release()
    }

    fun createView(request: ViewRequest): TextRecord {
        val plugin = request.plugin
        val id = request.id
        val result = TextRecord(2)
        try {
            // Page groups, plugin views and web views are chosen in that order of precedence.
            val view: PopupLayoutTracker = if (request.group) {
                AccessibilityHost(context, id)
            } else if (plugin.isNotEmpty()) {
                val created = ViewFactory.createView(plugin, context, request.pluginArgs)
                    ?: throw IllegalArgumentException("no view $plugin in this app")
                ViewHolderWrapper(context, id, created)
            } else {
                WebViewHost(context, request)
            }
            if (request.hasBackground) {
                val rgba = request.background
                // Uses the same RGBA-to-ARGB packing as setBackgroundColor.
                view.backgroundColor = (((rgba ushr 8) and 0xffffffL) or ((rgba and 0xffL) shl 24)).toInt()
                view.applyBackgroundColor(view.backgroundColor)
            }
            // Registered before attaching, so the parent can find it by id.
            viewsById[id] = view
            val parentId = request.parent
            // 0 means no parent; a parent that is not a page group is ignored.
            if (parentId != 0L) {
                getPageGroup(parentId)?.addPane(view)
            }
        } catch (e: Throwable) {
            // Throwable is caught, so even errors raised while constructing the view come back as
            // text.
            result.text = "mygo: " + (e.message ?: e.toString())
        }
        return result
    }

    /**
     * Renders text (or the start..end run of it) into a trimmed bitmap: RGBA when any pixel is
     * colored, else only the alpha channel.
     */
    fun renderText(request: ParagraphStyle): ImageHeader {
        // TypefaceCache.sharedPaint, TypefaceCache.measureBounds and the reused
        // TypefaceCache.scratchBitmap are shared, so the whole render holds TypefaceCache.instance.
        synchronized(TypefaceCache.instance) {
            val result = ImageHeader()
            result.pixels = ByteArray(0)
            val text = request.text
            // An end above 0 selects a run, and start and end are clamped so that start ≤ end ≤
            // length.
            val ranged = request.endOffset > 0L
            val start = if (ranged) request.startOffset.toInt().coerceIn(0, text.length) else 0
            val end = if (ranged) request.endOffset.toInt().coerceIn(start, text.length) else text.length
            val part = text.substring(start, end)
            // A blank run has nothing to draw, so the pixels stay empty.
            if (part.isBlank()) {
                return result
            }
            val paint = TypefaceCache.obtainPaint(request.family, request.size, request.weight, request.italic, false, ranged)
            val bounds = TypefaceCache.measureBounds
            // Bounds are measured for the whole text even in run mode, then shifted below.
            paint.getTextBounds(text, 0, text.length, bounds)
            if (ranged) {
                val length = text.length
                val fullAdvance = paint.getRunAdvance(text, 0, length, 0, length, request.rtl, length)
                val shift = if (request.rtl) {
                    // For right-to-left text, the shift counts from the end of the run to the full
                    // advance.
                    fullAdvance - paint.getRunAdvance(text, 0, length, 0, length, true, end)
                } else {
                    // For left-to-right text, the shift is the advance up to the run start.
                    paint.getRunAdvance(text, 0, length, 0, length, false, start)
                }
                val partAdvance = paint.getRunAdvance(text, start, end, 0, length, request.rtl, end)
                // The left edge is never right of the pen, and the right edge reaches at least the
                // run's advance, so a run ending in spaces keeps its width.
                bounds.left = min(floor(bounds.left - shift).toInt(), 0)
                bounds.right = max(ceil(bounds.right - shift).toInt(), ceil(partAdvance).toInt())
            }
            val scale = request.scale
            // Scaled bounds plus the sub-pixel offset, widened by 2 pixels on each side. Bounds
            // 0..50 by -20..5 with scale 2 and offset 0.5 give left -2, right 103, top -42 and
            // bottom 12, so 105×54 pixels.
            var left = floor(bounds.left * scale + request.offset).toInt() - 2
            val right = ceil(bounds.right * scale + request.offset).toInt() + 2
            val top = floor(bounds.top * scale).toInt() - 2
            val bottom = ceil(bounds.bottom * scale).toInt() + 2
            var width = right - left
            val height = bottom - top
            // A width or height of 4 or less, or above 2048, returns an empty result.
            if (width > 4 && height > 4 && width <= 2048 && height <= 2048) {
                var bitmap = TypefaceCache.scratchBitmap
                // The shared bitmap only grows, to at least 64 by 64, and is erased before each
                // use.
                if (bitmap == null || bitmap.width < width || bitmap.height < height) {
                    bitmap?.recycle()
                    bitmap = Bitmap.createBitmap(
                        max(width, max(bitmap?.width ?: 0, 64)),
                        max(height, max(bitmap?.height ?: 0, 64)),
                        Bitmap.Config.ARGB_8888,
                    )
                    TypefaceCache.scratchBitmap = bitmap
                }
                bitmap!!.eraseColor(Color.TRANSPARENT)
                val canvas = Canvas(bitmap)
                // Moves the origin so the baseline sits below the top margin and the offset keeps
                // its sub-pixel part.
                canvas.translate((request.offset - left).toFloat(), (-top).toFloat())
                val factor = scale.toFloat()
                canvas.scale(factor, factor)
                if (ranged) {
                    // Draws only the run, with the whole text as context, so shaping across its
                    // edges matches the full string.
                    canvas.drawTextRun(text, start, end, 0, text.length, 0f, 0f, request.rtl, paint)
                } else {
                    canvas.drawText(text, 0f, 0f, paint)
                }
                val buffer = ByteBuffer.allocate(bitmap.byteCount)
                bitmap.copyPixelsToBuffer(buffer)
                val pixels = buffer.array()
                // Rows are as wide as the shared bitmap, which may exceed width, so indexing uses
                // this stride. Byte 3 of each pixel is read as alpha.
                val stride = bitmap.width * 4
                val skip: Int
                if (ranged) {
                    // Trim to the columns that have ink, keeping a small margin.
                    var last = -1
                    var first = width
                    for (y in 0 until height) {
                        for (x in 0 until width) {
                            if (pixels[x * 4 + y * stride + 3] != 0.toByte()) {
                                if (x < first) first = x
                                if (x > last) last = x
                            }
                        }
                    }
                    // A run with no ink at all returns empty.
                    if (last < 0) {
                        return result
                    }
                    // Keeps two columns of margin before the first inked column and, through
                    // last+3 as an exclusive end, two after the last. Ink from column 10 to 40
                    // gives skip 8 and width 35.
                    first -= 2
                    skip = max(first, 0)
                    last += 3
                    width = min(last, width) - skip
                    // The left edge moves by the trimmed columns.
                    left += skip
                } else {
                    skip = 0
                }
                var colored = false
                rows@ for (y in 0 until height) {
                    for (x in 0 until width) {
                        val offset = (skip + x) * 4 + y * stride
                        var alpha = pixels[offset + 3].toInt() and 0xff
                        // Only pixels with alpha above 32 are tested. A pixel counts as colored
                        // when any channel is more than 24 below its alpha: alpha 200 with red 150
                        // (below 176) is colored, while ink whose channels are close to alpha is
                        // not.
                        if (alpha > 32) {
                            alpha -= 24
                            if ((pixels[offset].toInt() and 0xff) < alpha ||
                                (pixels[offset + 1].toInt() and 0xff) < alpha ||
                                (pixels[offset + 2].toInt() and 0xff) < alpha
                            ) {
                                colored = true
                                // One colored pixel decides the result, so the scan stops.
                                break@rows
                            }
                        }
                    }
                }
                result.left = left.toLong()
                result.top = top.toLong()
                result.width = width.toLong()
                result.height = height.toLong()
                result.colored = colored
                val formatted: ByteArray
                if (colored) {
                    formatted = ByteArray(width * height * 4)
                    for (y in 0 until height) {
                        // Colored output copies whole rows of width*4 bytes from the trimmed
                        // start.
                        System.arraycopy(pixels, skip * 4 + y * stride, formatted, y * width * 4, width * 4)
                    }
                } else {
                    val count = width * height
                    formatted = ByteArray(count)
                    for (i in 0 until count) {
                        // Otherwise there is one alpha byte per pixel; i = width+1 reads the pixel
                        // at x 1, y 1.
                        formatted[i] = pixels[(i % width + skip) * 4 + i / width * stride + 3]
                    }
                }
                result.pixels = formatted
                return result
            }
            return result
        }
    }

    fun playHaptic(request: TextRecord) {
        // Falls back to the root when no page is shown.
        val node = currentPage()?.getAnchorView() ?: root
        // Unknown names use VIRTUAL_KEY. Before Android 11, success, warning and error fall back
        // to older constants.
        val constant = when (request.text) {
            "light" -> HapticFeedbackConstants.KEYBOARD_TAP
            "medium" -> HapticFeedbackConstants.CONTEXT_CLICK
            "heavy" -> HapticFeedbackConstants.LONG_PRESS
            "selection" -> HapticFeedbackConstants.CLOCK_TICK
            "success" -> if (Build.VERSION.SDK_INT >= 30) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.VIRTUAL_KEY
            }
            "warning", "error" -> if (Build.VERSION.SDK_INT >= 30) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            }
            else -> HapticFeedbackConstants.VIRTUAL_KEY
        }
        node.performHapticFeedback(constant)
    }

    /** Up to three buttons become dialog buttons, more become a list; every path answers once. */
    fun showAlert(request: SessionDescriptor) {
        var message = request.message
        val cancelIndex = request.cancelIndex
        val detail = request.detail
        val title = request.title
        val host = activity
        // Without an activity, the cancel index is the answer.
        if (host == null) {
            val reply = MessageDispatcher.newMessage(40L, request.id)
            reply.writeLong(cancelIndex)
            MessageDispatcher.send(Looper.myLooper(), reply.toByteArray())
            return
        }
        // Without a title, the message becomes the heading and the detail becomes the body:
        // message "Delete?" and detail "Cannot undo" give heading "Delete?" and body "Cannot
        // undo".
        val heading = if (title.isEmpty()) message else title
        if (title.isEmpty()) {
            message = detail
        }
        if (title.isNotEmpty() && detail.isNotEmpty()) {
            // With both a title and a detail, the detail follows the message after a blank line.
            message = message + "\n\n" + detail
        }
        val answered = Ref.BooleanRef()
        // Guards the reply so that a button click and a cancel never both answer.
        fun answer(index: Long) = notifyOnce(answered, request, index.toInt())
        val builder = AlertDialog.Builder(host).setTitle(heading)
        if (message.isNotEmpty()) {
            builder.setMessage(message)
        }
        val buttons = request.buttons as List<String>
        // The stable sort moves the cancel button last. The first button becomes positive, a
        // middle one neutral, and the cancel or third one negative, so Cancel, Save, Discard with
        // cancel index 0 give Save positive, Discard neutral and Cancel negative.
        if (buttons.size <= 3) {
            (0 until buttons.size).sortedWith(compareBy<Int> { it.toLong() == request.cancelIndex })
                .forEachIndexed { position, index ->
                    val label = buttons[index]
                    if (position == 0) {
                        builder.setPositiveButton(label) { _, _ -> answer(index.toLong()) }
                    } else if (index.toLong() != cancelIndex && position != 2) {
                        builder.setNeutralButton(label) { _, _ -> answer(index.toLong()) }
                    } else {
                        builder.setNegativeButton(label) { _, _ -> answer(index.toLong()) }
                    }
                }
        } else {
            // Four or more buttons become a list, and the tapped position is the answer.
            builder.setItems(buttons.toTypedArray()) { _, which -> answer(which.toLong()) }
        }
        // Back or an outside tap cancels the dialog, which answers with the cancel index.
        builder.setOnCancelListener { answer(cancelIndex) }
        builder.show()
    }

    /** Answers an alert once (tag 40, its id, the chosen index); later calls for the same alert do nothing. */
    @JvmStatic
    fun notifyOnce(answered: Ref.BooleanRef, request: SessionDescriptor, index: Int) {
        if (!answered.element) {
            answered.element = true
            val reply = MessageDispatcher.newMessage(40L, request.id)
            reply.writeLong(index.toLong())
            MessageDispatcher.send(Looper.myLooper(), reply.toByteArray())
        }
    }
}
