/*
 * Hosts the app's Android activity, which keeps its view tree and most state in the process-wide
 * HostBridge and PageStackManager objects, so a recreated instance reattaches the same root view
 * instead of building a new one. Lifecycle, configuration, memory and intent events become small
 * binary messages built with BinaryMessageWriter, a leading long tag followed by any payload, and
 * go to MessageDispatcher or, for visibility, straight to MyGoNative.event. Activity and
 * permission results are matched by request code against registries filled elsewhere, and each
 * entry is removed when it is used. onCreate sets HostBridge.activity, and onDestroy clears it
 * only if it still points at this instance.
 */
package dev.mygo

import android.app.UiModeManager
import android.content.Intent
import android.content.IntentFilter
import android.content.MutableContextWrapper
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.system.Os
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

import messaging.MessageDispatcher

import app.bridge.BackCallback
import app.bridge.BinaryMessageWriter
import app.bridge.CarouselRefreshListener
import app.bridge.BridgeChromeClient
import app.bridge.DeferredAction
import app.bridge.HostBridge
import app.bridge.HostTask
import app.bridge.PageStackManager
import app.bridge.PreDrawWaiter
import app.bridge.ResourceExtractor
import bridge.TimezoneReceiver
import app.bridge.UriFileCopyTask
import app.bridge.ViewFactory
import app.bridge.WebViewHost

import compat.UiModeCompat

import insets.ApplyInsetsAnimation

import support.HostSupport
import support.NativeSupport

import java.io.File

/**
 * Main activity hosting the application.
 *
 * This activity serves as the entry point and the root of the UI hierarchy.
 * It initializes the runtime, handles system events, and forwards them to
 * native code.
 */
class MyGoActivity : ComponentActivity() {

    /**
     * Copy of the configuration last seen, set in onCreate and after every configuration change;
     * onConfigurationChanged diffs the new one against it, and while it is null a change only
     * records a baseline.
     */
    var lastConfiguration: Configuration? = null

    /**
     * Routes activity results to a registered callback, a pending document
     * request or the web view file chooser.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        with(HostBridge) {
            // Lookups run in a fixed order: registered callback, save request, open request, then
            // the fixed web file-chooser code. Each uses remove, so a result is delivered at most
            // once and the entry does not linger.
            val action = ViewFactory.resultCallbacks.remove(requestCode)
            if (action != null) {
                action(resultCode, data)
            } else {
                val copyReq = pendingSaves.remove(requestCode)
                if (copyReq != null) {
                    val (nodeId, path) = copyReq
                    val uri = data?.data
                    if (resultCode == RESULT_OK && uri != null) {
                        // The copy runs on its own thread, keeping the file I/O off the calling
                        // thread; a cancelled picker or one returning no URI falls to the branch
                        // below instead.
                        Thread(UriFileCopyTask(uri, nodeId, path)).start()
                    } else {
                        // Answers the waiting node with an empty list and an empty string, so its
                        // request still completes when nothing was chosen.
                        MessageDispatcher.dispatch(
                            Looper.myLooper(),
                            HostSupport.filesReply(nodeId, emptyList<Any>(), "")
                        )
                    }
                } else {
                    val openReq = pendingOpens.remove(requestCode)
                    if (openReq != null) {
                        if (resultCode == RESULT_OK && data != null) {
                            // Multi-select pickers return their items in clipData, so three chosen
                            // files give three URIs; a single pick often has no clipData and falls
                            // back to data.data below.
                            val uris = ArrayList<Uri?>()
                            val clipData = data.clipData
                            if (clipData != null) {
                                for (i in 0 until clipData.itemCount) {
                                    uris.add(clipData.getItemAt(i).uri)
                                }
                            }
                            if (uris.isEmpty()) {
                                val singleUri = data.data
                                if (singleUri != null) uris.add(singleUri)
                            }
                            // Started on a new thread with openReq and the collected list, which
                            // is empty if an OK result carried no URI at all.
                            Thread(HostTask(openReq, uris, 2)).start()
                        } else {
                            MessageDispatcher.dispatch(
                                Looper.myLooper(),
                                HostSupport.filesReply(openReq.id, emptyList<Any>(), "")
                            )
                        }
                    } else if (requestCode == 28027) {
                        // The web view's chooser callback is answered with the parsed URIs and
                        // then cleared, so a later chooser can store a new one; if no callback is
                        // stored, the result is dropped.
                        val cb = WebViewHost.fileCallback
                        cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
                        WebViewHost.fileCallback = null
                    }
                }
            }
        }
    }

    override fun onConfigurationChanged(config: Configuration) {
        // When applyNightMode returns true, a copy of the activity's current resources
        // configuration replaces the incoming one for everything below.
        val configToPass = if (HostBridge.applyNightMode(this)) {
            Configuration(resources.configuration)
        } else {
            config
        }
        super.onConfigurationChanged(configToPass)
        val old = lastConfiguration
        // Stored as a copy because Configuration is mutable; the diff below compares the old value
        // against this new one.
        lastConfiguration = Configuration(configToPass)
        if (old != null) {
            val diff = old.diff(configToPass)
            // Only night-mode and font-scale changes rebuild the chrome. Toggling dark mode sets
            // CONFIG_UI_MODE in diff and enters here, while a rotation alone does not.
            if ((diff and (ActivityInfo.CONFIG_UI_MODE or ActivityInfo.CONFIG_FONT_SCALE)) != 0) {
                HostBridge.applySystemBars()
                // Iterates a snapshot of the stacks. Each page with a toolbar gets a fresh one
                // built under the new configuration, inserted at the old toolbar's index with its
                // layout params, so the page layout keeps its order.
                for (stack in PageStackManager.stacks.values.toList()) {
                    for ((index, page) in stack.pages.withIndex()) {
                        val container = page.container
                        val view = page.sheetContent
                        val oldToolbar = page.toolbar
                        if (oldToolbar != null) {
                            val title = oldToolbar.title?.toString() ?: ""
                            val newToolbar = PageStackManager.createToolbar(view, title)
                            PageStackManager.updateNavigationIcon(newToolbar, view, index)
                            val toolbarIndex = container.indexOfChild(
                                oldToolbar
                            )
                            container.removeView(oldToolbar)
                            container.addView(newToolbar, toolbarIndex, oldToolbar.layoutParams)
                            page.toolbar = newToolbar
                            // The new toolbar starts without the page's menu, so any menu stored
                            // for this session is set again.
                            PageStackManager.pageMenus[view.sessionId]?.let {
                                PageStackManager.setPageMenu(view, it)
                            }
                        }
                    }
                }
                // Sheet backgrounds and content padding are reapplied, then a message with tag 4
                // is dispatched. A locale change below sends tag 5, and both can fire from one
                // change.
                for (sheet in PageStackManager.openSheets) {
                    PageStackManager.applySheetBackground(sheet)
                }
                PageStackManager.refreshContentPadding()
                val writer = BinaryMessageWriter()
                writer.writeLong(4L)
                MessageDispatcher.dispatch(
                    Looper.myLooper(),
                    writer.toByteArray()
                )
            }
            if ((diff and ActivityInfo.CONFIG_LOCALE) != 0) {
                val writer = BinaryMessageWriter()
                writer.writeLong(5L)
                MessageDispatcher.dispatch(
                    Looper.myLooper(),
                    writer.toByteArray()
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // In debuggable builds, use a locally pushed library when present
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // Only debuggable builds look for this file; when it exists, NativeSupport.libraryPath
            // is set before anything else in onCreate runs.
            val localCode = File(filesDir, "mygo-dev/libmygoapp.so")
            if (localCode.exists()) {
                NativeSupport.libraryPath = localCode.absolutePath
            }
        }

        HostBridge.applyNightMode(this)
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        lastConfiguration = Configuration(resources.configuration)
        // Once true, the flag stays true; it also becomes true whenever the activity is rebuilt
        // from saved state.
        HostBridge.debug = HostBridge.debug || (savedInstanceState != null)
        HostBridge.activity = this

        // The root view and its context wrapper are built once per process. Later instances reuse
        // them, and the insets and layout listeners are attached only at this first build.
        if (!HostBridge.hasApp) {
            HostBridge.app = applicationContext
            HostBridge.context = MutableContextWrapper(this)
            HostBridge.root = FrameLayout(HostBridge.context)
            ViewCompat.setOnApplyWindowInsetsListener(HostBridge.root, ApplyInsetsAnimation(6))
            HostBridge.root.addOnLayoutChangeListener(CarouselRefreshListener())
        }

        // Rebinding the wrapper's base context points the shared views at this instance. The root
        // is detached from any previous parent first, since a view can have only one parent and
        // setContentView would otherwise throw.
        HostBridge.context.setBaseContext(this)
        (HostBridge.root.parent as? ViewGroup)?.removeView(HostBridge.root)
        HostBridge.root.setBackgroundColor(HostBridge.resolveThemeColor(android.R.attr.colorBackground))
        setContentView(HostBridge.root)
        ViewCompat.requestApplyInsets(HostBridge.root)

        // Iterates a copy of the open sheets and shows again, on this activity, those that are
        // neither removed nor owned.
        for (sheet in PageStackManager.openSheets.toList()) {
            if (!sheet.removed && sheet.dialog == null) {
                PageStackManager.showBottomSheet(sheet, this)
            }
        }

        HostBridge.applySystemBars()

        // Nodes whose view and ancestors are all visible; the flag is set only
        // when there are such nodes and every one is a web view whose page is visible.
        val visibleNodes = HostBridge.viewsById.values.filter { node ->
            generateSequence(node.getAnchorView()) { it.parent as? View }
                .takeWhile { it !== HostBridge.root }
                .all { it.visibility == View.VISIBLE }
        }
        // A node whose getAnchorView() returns null yields an empty ancestor sequence and so
        // passes the visibility check; with no nodes at all, the flag is false.
        HostBridge.isForeground =
            visibleNodes.isNotEmpty() && visibleNodes.all { it is WebViewHost && it.pageVisible }

        // Setup pre-draw listener for first frame
        val content = findViewById<View>(android.R.id.content)!!
        // Deadline of 4000 ms of uptime from now, handed to PreDrawWaiter together with the
        // content view.
        val expectedFirstFrame = SystemClock.uptimeMillis() + 4000
        content.viewTreeObserver.addOnPreDrawListener(
            PreDrawWaiter(expectedFirstFrame, content)
        )

        // Setup back navigation handling
        val callback = BackCallback(1, this)
        // Registered with this activity as lifecycle owner, so the dispatcher removes it when the
        // activity is destroyed; the same callback is also kept in HostBridge.
        onBackPressedDispatcher.addCallback(this, callback)
        HostBridge.backCallback = callback

        window.decorView.post(DeferredAction(1))

        // One-time initialization per process lifetime
        if (!HostBridge.initialized) {
            // initialized lives in HostBridge, so this block runs once per process, even across
            // activity recreations, and the receiver and environment variables are not set up
            // twice.
            HostBridge.initialized = true

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val uiModeManager = HostBridge.app.getSystemService(UI_MODE_SERVICE) as UiModeManager
                UiModeCompat.apply(uiModeManager)
            }

            // Register the timezone receiver and set environment variables (HOME, XDG dirs, TMPDIR)
            val dataHome = filesDir.absolutePath
            val cacheHome = cacheDir.absolutePath
            val receiver = TimezoneReceiver()
            val filter = IntentFilter(Intent.ACTION_TIMEZONE_CHANGED)
            HostBridge.app.registerReceiver(receiver, filter)
            // setenv with overwrite true replaces any inherited values. HOME and XDG_CONFIG_HOME
            // share the files directory, while XDG_CACHE_HOME and TMPDIR share the cache
            // directory.
            Os.setenv("HOME", dataHome, true)
            Os.setenv("XDG_CONFIG_HOME", dataHome, true)
            Os.setenv("XDG_CACHE_HOME", cacheHome, true)
            Os.setenv("TMPDIR", cacheHome, true)

            // Handle environment variables from intent for dev debugging
            if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 && intent != null) {
                // Each line is split at its first '=', so "A=b=c" sets A to "b=c", while "=x" and
                // lines without '=' are skipped. These run after the defaults above, so they can
                // override HOME or TMPDIR.
                val envString = intent.getStringExtra("mygo.env")
                if (envString != null) {
                    for (line in envString.split('\n')) {
                        val eqIdx = line.indexOf('=')
                        if (eqIdx > 0) {
                            Os.setenv(line.substring(0, eqIdx), line.substring(eqIdx + 1), true)
                        }
                    }
                }
            }

            // Starts ResourceExtractor on a background thread with the application context.
            Thread(ResourceExtractor(applicationContext, 0)).start()
        }

        // Passing savedInstanceState == null means a view link is acted on only at a fresh start,
        // not when the activity is rebuilt from saved state; a notification extra is handled
        // either way.
        handleLaunchIntent(getIntent(), savedInstanceState == null)
    }

    override fun onDestroy() {
        // Only the instance that HostBridge still points at tears down shared state; an instance
        // that is no longer current leaves HostBridge.activity and the sheets alone.
        if (HostBridge.activity === this) {
            // Dismiss all open sheets
            for (sheet in PageStackManager.openSheets) {
                // dismissing is raised only around dismiss and reset to false afterwards. dialog is
                // cleared so that a later onCreate, which reshows only unowned sheets that are not
                // removed, shows the sheet again.
                sheet.dismissing = true
                sheet.dialog?.dismiss()
                sheet.dialog = null
                sheet.dismissing = false
            }

            HostBridge.activity = null
        }
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Sends tag 8, the same message onTrimMemory sends at the levels it checks.
        val writer = BinaryMessageWriter()
        writer.writeLong(8L)
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLaunchIntent(intent, true)
    }

    override fun onPause() {
        val writer = BinaryMessageWriter()
        // Pause sends tag 2 with false before super.onPause; onResume sends tag 2 with true.
        writer.writeLong(2L)
        writer.writeBoolean(false)
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)

        with(HostBridge) {
            val action = ViewFactory.permissionCallbacks.remove(requestCode)
            if (action != null) {
                // A registered callback gets true only if every result is granted. An empty
                // results array, as delivered when the request is interrupted, counts as denied.
                action(results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED })
            } else if (requestCode == 28026) {
                val granted =
                    results.isNotEmpty() && results[0] == PackageManager.PERMISSION_GRANTED
                // The pending list is swapped for a fresh one before iterating, so requests queued
                // while sending go into the new list, not the one being walked. Only the first
                // result decides for every queued request.
                val requests = pendingNotifications
                pendingNotifications = ArrayList()
                for (req in requests) {
                    if (granted) {
                        postNotification(req)
                    } else {
                        MessageDispatcher.dispatch(
                            Looper.myLooper(),
                            HostSupport.notificationReply(req.id, "mygo: notifications are not allowed")
                        )
                    }
                }
            } else {
                if (requestCode == 28028) {
                    // The stored web permission request is cleared first, then granted for the camera
                    // and microphone among its requested resources only if every result is granted;
                    // otherwise it is denied.
                    val request = WebViewHost.permissionRequest
                    WebViewHost.permissionRequest = null
                    if (request != null) {
                        if (results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }) {
                            request.grant(BridgeChromeClient.captureResources(request))
                        } else {
                            request.deny()
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val visibility = BinaryMessageWriter()
        visibility.writeLong(3L)
        visibility.writeBoolean(false)
        // Visibility goes straight to MyGoNative.event as tag 3 with false, along with whether
        // this runs on the main looper; the resume message then goes through the dispatcher.
        MyGoNative.event(
            visibility.toByteArray(),
            Looper.myLooper() == Looper.getMainLooper()
        )
        val resume = BinaryMessageWriter()
        resume.writeLong(2L)
        resume.writeBoolean(true)
        MessageDispatcher.dispatch(
            Looper.myLooper(),
            resume.toByteArray()
        )
    }

    override fun onStop() {
        val visibility = BinaryMessageWriter()
        visibility.writeLong(3L)
        visibility.writeBoolean(true)
        // Sends tag 3 with true, mirroring onResume, before super.onStop.
        MyGoNative.event(
            visibility.toByteArray(),
            Looper.myLooper() == Looper.getMainLooper()
        )
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // With the standard level values, RUNNING_LOW (10) and RUNNING_CRITICAL (15) match
        // exactly, and any level from MODERATE (60) up, such as 80, matches. RUNNING_MODERATE (5)
        // and UI_HIDDEN (20) send nothing.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
            level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
        ) {
            val writer = BinaryMessageWriter()
            writer.writeLong(8L)
            MessageDispatcher.dispatch(
                Looper.myLooper(),
                writer.toByteArray()
            )
        }
    }

    companion object {
        /**
         * Static, so it can be called without an instance. It handles a notification extra and a
         * view link carried by the intent, and does nothing for a null intent.
         */
        @JvmStatic
        fun handleLaunchIntent(intent: Intent?, isFreshLaunch: Boolean) {
            if (intent != null) {
                ViewFactory.nameRegistry
                val nodeId = intent.getStringExtra("mygo.notification")
                if (nodeId != null) {
                    // The extra is removed before dispatch, so the same intent, kept through
                    // setIntent or getIntent, does not report the tap again; the tap is sent as
                    // tag 43 with the node id string.
                    intent.removeExtra("mygo.notification")
                    val writer = BinaryMessageWriter()
                    writer.writeLong(43L)
                    writer.writeString(nodeId)
                    MessageDispatcher.dispatch(
                        Looper.myLooper(),
                        writer.toByteArray()
                    )
                }
                val uri = intent.data
                // Only ACTION_VIEW intents that carry a URI on a fresh launch are routed. The URI
                // string is parsed by NativeSupport.parseUrl and sent as a list under tag 7.
                if (uri != null && isFreshLaunch && intent.action == Intent.ACTION_VIEW) {
                    val path = NativeSupport.parseUrl(uri.toString())
                    val writer = BinaryMessageWriter()
                    writer.writeLong(7L)
                    writer.writeList(path)
                    MessageDispatcher.dispatch(
                        Looper.myLooper(),
                        writer.toByteArray()
                    )
                }
            }
        }
    }
}
