/*
 * Decodes one binary host call and runs it against the Android host. A leading varint picks the
 * operation, and each branch then reads its arguments in sequence from the same
 * BinaryMessageWriter, so the read order must match the order the caller wrote them. Many branches
 * hand a request record built from the reader to HostBridge. Others act directly on pages, web
 * views, tab stacks, sheets, the input method, audio, fonts and text measurement. Pages, views and
 * stacks are looked up by long ids in HostBridge and PageStackManager maps, and an unknown id
 * usually turns the operation into a no-op.
 */
package dev.mygo

import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.media.AudioTrack
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.ActionMode
import android.view.PointerIcon
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Magnifier

import messaging.MessageDispatcher

import app.bridge.HostBridge
import app.bridge.PageStackManager
import app.bridge.SessionHeader
import app.bridge.SessionDescriptor
import app.bridge.LongPair
import app.bridge.RemoteNodeData
import app.bridge.TextActionModeCallback
import app.bridge.KeyValueRecord
import app.bridge.ParagraphStyle
import app.bridge.TypefaceCache
import app.bridge.TextSpanInfo
import app.bridge.ScreenUpdate
import app.bridge.StringRecord
import app.bridge.TypedValueRecord
import app.bridge.ScriptResultCallback
import app.bridge.IdValueRecord
import app.bridge.RequestRegistry
import app.bridge.ValueSeries
import app.bridge.Snapshot
import app.bridge.ShareRequest
import app.bridge.EditorSelection
import app.bridge.AccessibilityHost
import app.bridge.BinaryMessageWriter
import app.bridge.StackTabs
import app.bridge.PageStack
import bridge.OpenResult
import app.bridge.OpenRequest
import app.bridge.PlacesRequest
import app.bridge.ImageData
import app.bridge.LongArg
import app.bridge.ViewRequest
import app.bridge.TextRecord
import app.bridge.SecretRequest
import app.bridge.StoredSecret
import app.bridge.TextMenuEntries

import pool.ResultFactory

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Entry point for binary host calls: [call] decodes one tagged request and
 * dispatches it to the host.
 */
object Host {
    /**
     * Decodes one binary host-call message and returns the encoded reply, or
     * `null` when the call has no reply.
     *
     * @param msg the request message.
     * @return the reply message, or `null` for a void call.
     */
    @JvmStatic
    fun call(msg: ByteArray): ByteArray? {
        val host = HostBridge
        // The same BinaryMessageWriter type serves two roles: here it reads over msg, and on the
        // next line a fresh instance collects the reply.
        val reader = BinaryMessageWriter(msg)
        val out = BinaryMessageWriter()
        // The opcode is converted to Int. Codes with no branch reach the empty else and end with a
        // null return.
        when (reader.readVarint().toInt()) {
            // Branches that return out.toByteArray() produce a reply. Every other branch falls
            // through to the final return null.
            1 -> { host.getDeviceInfo().writeTo(out); return out.toByteArray() }
            2 -> { host.getTimeZone().writeTo(out); return out.toByteArray() }
            3 -> { host.getAppearance().writeTo(out); return out.toByteArray() }
            4 -> host.setThemeMode(TextRecord(reader, 6))
            5 -> { host.getScreenSize().writeTo(out); return out.toByteArray() }
            // Kotlin evaluates arguments left to right, so the priority boolean is read before the
            // message string, which matches the order they were written.
            6 -> Log.println(if (reader.readBoolean()) Log.ERROR else Log.INFO, "mygo", reader.readString())
            7 -> { host.createView(ViewRequest(reader)).writeTo(out); return out.toByteArray() }
            8 -> {
                val pageId = reader.readLong()
                // The foreground flag is set even when no page group matches the id.
                HostBridge.isForeground = true
                val group = HostBridge.getPageGroup(pageId)
                // The visible flag is set before the queued actions run, so any action that
                // inspects it already sees it as true.
                if (group != null) { group.lastVisible = true; group.runPendingActions() }
            }
            9 -> host.placeChildren(PlacesRequest(reader))
            10 -> {
                val id = reader.readLong()
                HostBridge.viewsById[id]?.let {
                    // The back callback is recomputed only after the stack has been opened and
                    // refreshed.
                    PageStackManager.openStack(it); it.refresh(); HostBridge.updateBackCallback()
                }
            }
            11 -> {
                val id = reader.readLong()
                HostBridge.viewsById[id]?.let {
                    // As in the open branch, the back callback is updated after the dismissal.
                    PageStackManager.dismissTarget(it); HostBridge.updateBackCallback()
                }
            }
            12 -> host.closeView(LongArg(reader, 0))
            13 -> host.setBackgroundColor(LongPair(reader, 2))
            14 -> {
                val id = reader.readLong()
                HostBridge.viewsById[id]?.let { it.getAnchorView()?.requestFocus() }
            }
            15 -> host.setTitle(KeyValueRecord(reader, 1))
            // A new StackTabs is registered under the id, replacing any one already stored with
            // that id.
            16 -> { val id = reader.readLong(); PageStackManager.stackTabs[id] = StackTabs(HostBridge.context, id) }
            17 -> host.addTab(SessionHeader(reader))
            18 -> {
                val id = reader.readLong()
                // The first tab is selected before the container is shown.
                PageStackManager.stackTabs[id]?.let { it.selectTab(0); PageStackManager.showContainer(it) }
            }
            19 -> {
                val id = reader.readLong(); val idx = reader.readLong()
                // The index arrives as a Long and is truncated to Int.
                PageStackManager.stackTabs[id]?.selectTab(idx.toInt())
            }
            20 -> host.setTabBadge(IdValueRecord(reader, 1))
            21 -> {
                val id = reader.readLong()
                // remove returns the host that was stored, so view removal and the layout update
                // happen only when the id was present.
                PageStackManager.stackTabs.remove(id)?.let { HostBridge.root.removeView(it); PageStackManager.postLayoutUpdate() }
            }
            22 -> host.pushPage(StringRecord(reader))
            23 -> {
                val id = reader.readLong(); val animate = reader.readBoolean()
                HostBridge.viewsById[id]?.let { PageStackManager.popPage(it, animate) }
                // This runs even when the id matched no view.
                HostBridge.updateBackCallback()
            }
            24 -> { host.setTabTitles(TypedValueRecord(reader, 1)); return out.toByteArray() }
            25 -> reader.readLong()
            26 -> { val id = reader.readLong(); val url = reader.readString()
                HostBridge.getWebPage(id)?.webView?.loadUrl(url) }
            27 -> { val id = reader.readLong(); val html = reader.readString(); val base = reader.readString()
                // An empty base string becomes a null base URL. The HTML is loaded as text/html in
                // utf-8 with no history URL.
                HostBridge.getWebPage(id)?.webView?.loadDataWithBaseURL(base.ifEmpty { null }, html, "text/html", "utf-8", null) }
            28 -> { val id = reader.readLong(); val bypass = reader.readBoolean()
                // When bypass is true, clearCache(false) drops the WebView cache without its disk
                // files before reloading.
                HostBridge.getWebPage(id)?.webView?.let { if (bypass) it.clearCache(false); it.reload() } }
            29 -> HostBridge.getWebPage(reader.readLong())?.webView?.stopLoading()
            30 -> HostBridge.getWebPage(reader.readLong())?.webView?.goBack()
            31 -> HostBridge.getWebPage(reader.readLong())?.webView?.goForward()
            32 -> { val id = reader.readLong(); val script = reader.readString()
                // No value callback is passed, so the script's result is discarded.
                HostBridge.getWebPage(id)?.webView?.evaluateJavascript(script, null) }
            33 -> { val id = reader.readLong(); val reqId = reader.readLong(); val script = reader.readString()
                val page = HostBridge.getWebPage(id)
                // If the page is gone, an error carrying reqId is sent on the current thread's
                // looper, so the caller still receives an answer for that request.
                if (page == null) MessageDispatcher.send(Looper.myLooper(), pool.BridgeUtils.scriptReply(reqId, "", "mygo: the window is closed"))
                else page.webView.evaluateJavascript(
                    "(function(p,r){try{p.then(function(v){mygoAndroid.asyncResult(r,String(v),'')},function(e){mygoAndroid.asyncResult(r,'',String(e&&e.message||e))})}catch(e){try{mygoAndroid.asyncResult(r,'',String(e&&e.message||e))}catch(e){}}return 1})((async function(){\n$script\n})()," + reqId + ")",
                    ScriptResultCallback(reqId))
            }
            34 -> { val id = reader.readLong(); val factor = reader.readDouble()
                HostBridge.getWebPage(id)?.webView?.let { it.settings?.textZoom = (factor * 100).toInt() } }
            35 -> { val id = reader.readLong(); val selector = reader.readString()
                HostBridge.getWebPage(id)?.applySelector(selector) }
            36 -> { val id = reader.readLong(); val patterns = reader.readStringList(); val permissions = reader.readStringList()
                HostBridge.getWebPage(id)?.setPermissionRules(patterns, permissions) }
            37 -> host.snapshot(LongPair(reader, 1))
            38 -> { val id = reader.readLong()
                val reply = TextRecord(9)
                // The user agent is an empty string when the page or web view is missing.
                reply.text = HostBridge.getWebPage(id)?.webView?.settings?.userAgentString ?: ""
                reply.writeTo(out)
                return out.toByteArray() }
            39 -> host.completeResponse(IdValueRecord(reader, 0))
            40 -> { val id = reader.readLong(); val body = reader.readBytes()
                // Body chunks for an unknown request id are dropped.
                RequestRegistry.pendingRequests[id]?.body?.chunkQueue?.put(body) }
            41 -> { val id = reader.readLong(); RequestRegistry.completeRequest(id) }
            // The second string is read and discarded, and then completion goes the same way as
            // operation 41.
            42 -> { val id = reader.readLong(); reader.readString(); RequestRegistry.completeRequest(id) }
            43 -> host.showAlert(SessionDescriptor(reader))
            44 -> host.openDocuments(OpenRequest(reader))
            45 -> host.shareFile(TextRecord(reader, 7))
            46 -> { host.readClipboardText().writeTo(out); return out.toByteArray() }
            47 -> { val value = reader.readString()
                HostBridge.getClipboardManager().setPrimaryClip(ClipData.newPlainText(null, value)) }
            48 -> {
                val uri = reader.readString()
                // opened starts false and becomes true only if startActivity returns without
                // throwing.
                val result = OpenResult()
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the intent start when the fallback application
                    // context is used instead of an activity.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    (HostBridge.activity ?: HostBridge.app).startActivity(intent)
                    result.opened = true
                } catch (_: Exception) { result.opened = false }
                result.writeTo(out)
                return out.toByteArray()
            }
            49 -> { host.readSecret(SecretRequest(reader)).writeTo(out); return out.toByteArray() }
            50 -> { host.writeSecret(StoredSecret(reader)).writeTo(out); return out.toByteArray() }
            51 -> { val service = reader.readString(); val account = reader.readString()
                HostBridge.app.getSharedPreferences("mygo.secrets", Context.MODE_PRIVATE)
                    .edit().remove("$service\u0000$account").apply()
                // The reply is the same whether or not a stored secret existed.
                val reply = TextRecord(4)
                reply.writeTo(out)
                return out.toByteArray() }
            52 -> host.requestNotification(RemoteNodeData(reader))
            53 -> { val key = reader.readString()
                (HostBridge.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(key, 0) }
            54 -> host.cancelNotifications()
            55 -> { val on = reader.readBoolean()
                // With no activity or window, the keep-screen-on request does nothing.
                HostBridge.activity?.window?.let {
                    if (on) it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } }
            56 -> { val on = reader.readBoolean(); val reason = reader.readString()
                val intent = Intent(HostBridge.app, KeepRunningService::class.java)
                // Turning off only stops the service. Turning on starts it in the foreground with
                // the reason attached as an extra.
                if (!on) HostBridge.app.stopService(intent)
                else try { HostBridge.app.startForegroundService(intent.putExtra("dev.mygo.keepRunning.reason", reason)) }
                catch (e: Exception) { Log.w("mygo", "Power.KeepRunning: ${e.message}") } }
            57 -> { host.getNetworkState().writeTo(out); return out.toByteArray() }
            58 -> host.watchNetwork()
            59 -> { host.getBattery().writeTo(out); return out.toByteArray() }
            60 -> {
                HostBridge.themeName = reader.readString()
                HostBridge.fullscreen = reader.readBoolean()
                // Both fields are assigned before applySystemBars is called.
                HostBridge.applySystemBars()
            }
            61 -> host.setOrientation(LongArg(reader, 1))
            62 -> host.setPageMenu(Snapshot(reader))
            63 -> host.saveDocument(TypedValueRecord(reader, 0))
            64 -> { host.readClipboardImage().writeTo(out); return out.toByteArray() }
            65 -> host.copyImageToClipboard(ImageData(reader))
            66 -> host.showPopupMenu(ScreenUpdate(reader))
            67 -> host.share(ShareRequest(reader))
            68 -> host.callPlugin(KeyValueRecord(reader, 0))
            69 -> { host.startAudio(LongPair(reader, 0)).writeTo(out); return out.toByteArray() }
            70 -> {
                val bytes = reader.readBytes()
                val track = ResultFactory.audioTrack
                var err = ""
                if (track == null) err = "audio: closed"
                else {
                    // The payload is read as little-endian 32-bit floats. For example, 4096 bytes
                    // give 1024 samples, and any trailing bytes that do not fill a whole float are
                    // not included.
                    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
                    val floats = FloatArray(buf.remaining())
                    buf.get(floats)
                    // WRITE_BLOCKING makes the call wait until the samples are queued. A negative
                    // count is an error code from AudioTrack.
                    val n = track.write(floats, 0, floats.size, AudioTrack.WRITE_BLOCKING)
                    if (n < 0) err = "audio: AudioTrack error $n"
                }
                // The reply is always a single string, which is empty on success.
                out.writeString(err)
                return out.toByteArray()
            }
            71 -> {
                // The track is stopped and released before the reference is cleared. Later writes
                // then answer "audio: closed".
                ResultFactory.audioTrack?.run { stop(); release() }
                ResultFactory.audioTrack = null
                return out.toByteArray()
            }
            72 -> { host.playHaptic(TextRecord(reader, 3)) }
            73 -> { HostBridge.getPageGroup(reader.readLong())?.resetSession() }
            74 -> {
                // Fields are read in the order the sender wrote them, and the boolean in the
                // middle of the next lines is read and discarded. All fields are consumed even
                // when the session turns out to be unknown.
                val selection = EditorSelection()
                val sessionId = reader.readLong()
                selection.active = reader.readBoolean(); selection.keyboardRequest = reader.readLong(); selection.fieldId = reader.readLong()
                selection.x = reader.readDouble(); selection.y = reader.readDouble(); selection.width = reader.readDouble()
                selection.height = reader.readDouble(); reader.readBoolean(); selection.multiline = reader.readBoolean(); selection.obscureText = reader.readBoolean()
                selection.inputType = reader.readString(); selection.inputAction = reader.readString(); selection.capitalization = reader.readString()
                selection.autofillHint = reader.readString(); selection.autocorrect = reader.readString(); selection.text = reader.readString()
                selection.baseOffset = reader.readLong(); selection.textLength = reader.readLong()
                selection.selectionStart = reader.readLong(); selection.selectionEnd = reader.readLong()
                selection.composingStart = reader.readLong(); selection.composingEnd = reader.readLong()

                // Without a page group there is no reply. The new selection is stored only when a
                // group exists.
                val group = HostBridge.getPageGroup(sessionId) ?: return null
                // The previous selection is kept so that the autofill and input-method steps below
                // can compare old against new.
                val prev = group.selection
                group.selection = selection
                val virtualId = group.virtualId; val view = group.inputView; val ctx = group.context
                val afm = ctx.getSystemService(AutofillManager::class.java)
                // A selection counts as an input node only when it is active and AccessibilityHost
                // maps its content type to an autofill hint.
                fun isInputNode(sel: EditorSelection) = sel.active && AccessibilityHost.autofillHint(sel) != null
                if (afm != null) {
                    val wasBound = isInputNode(prev)
                    val nowBound = isInputNode(selection)
                    // A different field id or a previously inactive selection counts as a session
                    // change.
                    val sessionChanged = selection.fieldId != prev.fieldId || !prev.active
                    // Autofill is told the old virtual view was left. The form is committed only
                    // if it was an obscured field holding text and no input node follows.
                    if (wasBound && (!selection.active || sessionChanged)) {
                        afm.notifyViewExited(view, virtualId)
                        if (prev.obscureText && prev.textLength > 0 && !nowBound) afm.commit()
                    }
                    if (nowBound && (!wasBound || sessionChanged)) {
                        // The bounds are the view's screen offset plus the selection scaled by
                        // display density, with each part truncated. For example, offset (0, 100),
                        // density 2, and x 10, y 20, width 50, height 8 give left 20, top 140,
                        // right 120, bottom 156.
                        val off = IntArray(2); view.getLocationOnScreen(off)
                        val scale = AccessibilityHost.density()
                        val left = off[0] + (selection.x * scale).toInt()
                        val top = off[1] + (selection.y * scale).toInt()
                        val right = left + (selection.width * scale).toInt()
                        val bottom = top + (selection.height * scale).toInt()
                        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                        afm.notifyViewEntered(view, virtualId, Rect(left, top, right, bottom))
                    }
                }

                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Any change to the editor configuration fields needs restartInput so the input
                // method reads a fresh editor description.
                val editorChanged = prev.multiline != selection.multiline || prev.obscureText != selection.obscureText ||
                    prev.inputType != selection.inputType || prev.inputAction != selection.inputAction ||
                    prev.capitalization != selection.capitalization ||
                    prev.autofillHint != selection.autofillHint || prev.autocorrect != selection.autocorrect
                when {
                    // Activating, switching fields or changing the configuration focuses the view,
                    // restarts input and shows the keyboard.
                    selection.active && (!prev.active || editorChanged || selection.fieldId != prev.fieldId) -> {
                        view.requestFocus(); imm.restartInput(view); imm.showSoftInput(view, 0)
                    }
                    // Deactivating hides the keyboard and restarts input so the input method drops
                    // the old editor.
                    !selection.active && prev.active -> {
                        imm.hideSoftInputFromWindow(view.windowToken, 0); imm.restartInput(view)
                    }
                    else -> if (selection.active) {
                        // When the same field stays active, the keyboard is shown again only if
                        // keyboardRequest changed.
                        if (selection.keyboardRequest != prev.keyboardRequest) imm.showSoftInput(view, 0)
                        // The input method is updated only when one of the four offsets moved.
                        // Each offset is truncated from Long to Int.
                        if (selection.selectionStart != prev.selectionStart || selection.selectionEnd != prev.selectionEnd ||
                            selection.composingStart != prev.composingStart || selection.composingEnd != prev.composingEnd) {
                            imm.updateSelection(group.inputView, selection.selectionStart.toInt(), selection.selectionEnd.toInt(),
                                selection.composingStart.toInt(), selection.composingEnd.toInt())
                        }
                    }
                }
            }
            75 -> { val id = reader.readLong(); val kind = reader.readString()
                // Each named kind maps to a fixed system pointer icon type. Any unrecognized kind
                // falls back to TYPE_ARROW.
                HostBridge.getPageGroup(id)?.let { it.inputView.pointerIcon = PointerIcon.getSystemIcon(it.context,
                    when (kind) {
                        "notAllowed" -> PointerIcon.TYPE_NO_DROP
                        "pointer" -> PointerIcon.TYPE_HAND
                        "grab" -> PointerIcon.TYPE_GRAB
                        "move" -> PointerIcon.TYPE_ALL_SCROLL
                        "none" -> PointerIcon.TYPE_NULL
                        "text" -> PointerIcon.TYPE_TEXT
                        "grabbing" -> PointerIcon.TYPE_GRABBING
                        "resizeX" -> PointerIcon.TYPE_HORIZONTAL_DOUBLE_ARROW
                        "resizeY" -> PointerIcon.TYPE_VERTICAL_DOUBLE_ARROW
                        "crosshair" -> PointerIcon.TYPE_CROSSHAIR
                        else -> PointerIcon.TYPE_ARROW
                    }) } }
            76 -> { val id = reader.readLong(); reader.readLong()
                // The second long is discarded. The cached nodes are cleared before the
                // accessibility event is sent.
                HostBridge.getPageGroup(id)?.let { it.nodes = null; it.inputView.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) } }
            77 -> { val text = reader.readString()
                // The announcement falls back to the root view when there is no current page or
                // anchor view.
                val target: View = HostBridge.currentPage()?.getAnchorView() ?: HostBridge.root
                target.announceForAccessibility(text) }
            78 -> {
                val entries = TextMenuEntries(14, false)
                val id = reader.readLong(); val x = reader.readDouble(); val y = reader.readDouble()
                // The menu item list is read after the id and coordinates, which matches the wire
                // order.
                entries.names = reader.readStringList()
                val group = HostBridge.getPageGroup(id) ?: return null
                // Any floating menu already open on the page is finished before a new one starts.
                group.actionMode?.finish()
                val scale = AccessibilityHost.density()
                // The anchor is a one-pixel rectangle at the density-scaled point. For example, x
                // 12.5 at density 3 gives 37.
                val rx = (x * scale).toInt(); val ry = (y * scale).toInt()
                group.actionMode = group.inputView.startActionMode(TextActionModeCallback(entries, group, Rect(rx, ry, rx + 1, ry + 1)), ActionMode.TYPE_FLOATING)
            }
            79 -> { HostBridge.getPageGroup(reader.readLong())?.actionMode?.finish() }
            80 -> { val id = reader.readLong(); val on = reader.readBoolean()
                // The back callback is updated even when no page group matched.
                HostBridge.getPageGroup(id)?.canNavigateBack = on; HostBridge.updateBackCallback() }
            81 -> { val id = reader.readLong(); val lx = reader.readDouble(); val ly = reader.readDouble()
                HostBridge.getPageGroup(id)?.run {
                    // The magnifier is available from API 28 on. It is created once per page
                    // group, using the Builder on API 29 and later, and reused after that.
                    if (Build.VERSION.SDK_INT >= 28) {
                        if (magnifier == null) {
                            magnifier = if (Build.VERSION.SDK_INT >= 29) Magnifier.Builder(inputView).build() else Magnifier(inputView)
                        }
                        // Coordinates arrive in density-independent units and are scaled to pixels
                        // before showing.
                        magnifier?.show((lx * AccessibilityHost.density()).toFloat(), (ly * AccessibilityHost.density()).toFloat())
                    }
                } }
            82 -> { HostBridge.getPageGroup(reader.readLong())?.let { if (Build.VERSION.SDK_INT >= 28) it.magnifier?.dismiss() } }
            83 -> {
                val span = TextSpanInfo()
                span.family = reader.readString(); span.size = reader.readDouble(); span.weight = reader.readLong(); span.italic = reader.readBoolean()
                val result = host.measureFont(span)
                // The reply is six doubles in the order ascent, descent, xHeight, underlinePosition, underlineThickness, strikeThroughPosition.
                out.writeDouble(result.ascent); out.writeDouble(result.descent); out.writeDouble(result.xHeight); out.writeDouble(result.underlinePosition); out.writeDouble(result.underlineThickness); out.writeDouble(result.strikeThroughPosition)
                return out.toByteArray()
            }
            84 -> { val family = reader.readString(); val sizePx = reader.readDouble()
                val weight = reader.readLong(); val italic = reader.readBoolean(); val mono = reader.readBoolean()
                val runes = reader.readStringList()
                var runeAdvances: DoubleArray
                // The shared paint is configured and used while holding the TypefaceCache lock.
                synchronized(TypefaceCache.instance) {
                    val paint = TypefaceCache.obtainPaint(family, sizePx, weight, italic, mono, false)
                    runeAdvances = DoubleArray(runes.size) { i ->
                        val rune = runes[i]
                        // Each string is measured on its own, using itself as the context, so
                        // neighbouring strings do not affect shaping.
                        paint.getRunAdvance(rune, 0, rune.length, 0, rune.length, false, rune.length).toDouble()
                    }
                }
                // The reply is a varint count followed by one double per string.
                out.writeVarint(runeAdvances.size.toLong()); for (a in runeAdvances) out.writeDouble(a)
                return out.toByteArray() }
            85 -> { val family = reader.readString(); val sizePx = reader.readDouble()
                val weight = reader.readLong(); val italic = reader.readBoolean(); val mono = reader.readBoolean()
                val text = reader.readString(); val includeSpaces = reader.readBoolean()
                var glyphAdvances: DoubleArray
                synchronized(TypefaceCache.instance) {
                    val paint = TypefaceCache.obtainPaint(family, sizePx, weight, italic, mono, false)
                    val runeArr = text.toCharArray()
                    val widths = FloatArray(runeArr.size)
                    // On API 29 and later, getTextRunAdvances fills one width per char directly.
                    if (Build.VERSION.SDK_INT >= 29) {
                        paint.getTextRunAdvances(runeArr, 0, runeArr.size, 0, runeArr.size, includeSpaces, widths, 0)
                    } else {
                        var prev = 0f
                        for (i in runeArr.indices) {
                            // On older APIs, each width is the cumulative advance up to i+1 minus
                            // the previous cumulative advance. For example, totals 5, 12 and 20
                            // give widths 5, 7 and 8.
                            val adv = paint.getRunAdvance(runeArr, 0, runeArr.size, 0, runeArr.size, includeSpaces, i + 1)
                            widths[i] = adv - prev; prev = adv
                        }
                    }
                    glyphAdvances = DoubleArray(widths.size) { i -> widths[i].toDouble() }
                }
                out.writeVarint(glyphAdvances.size.toLong()); for (a in glyphAdvances) out.writeDouble(a)
                return out.toByteArray() }
            86 -> { val family = reader.readString(); val sizePx = reader.readDouble()
                val weight = reader.readLong(); val italic = reader.readBoolean(); val mono = reader.readBoolean()
                val text = reader.readString(); val start = reader.readLong(); val end = reader.readLong(); val includeSpaces = reader.readBoolean()
                var result: Double
                synchronized(TypefaceCache.instance) {
                    val paint = TypefaceCache.obtainPaint(family, sizePx, weight, italic, mono, true)
                    // The offsets are clamped into range. For example, with text length 5, start
                    // -2 and end 9 give s 0 and e 5.
                    val s = start.toInt().coerceIn(0, text.length)
                    val e = end.toInt().coerceIn(s, text.length)
                    // The advance covers s up to offset e, with the whole text used as context.
                    result = paint.getRunAdvance(text, s, e, 0, text.length, includeSpaces, e).toDouble()
                }
                out.writeDouble(result)
                return out.toByteArray() }
            87 -> {
                val style = ParagraphStyle()
                style.family = reader.readString(); style.size = reader.readDouble(); style.weight = reader.readLong(); style.italic = reader.readBoolean()
                style.text = reader.readString(); style.scale = reader.readDouble(); style.offset = reader.readDouble()
                style.startOffset = reader.readLong(); style.endOffset = reader.readLong(); style.rtl = reader.readBoolean()
                val image = host.renderText(style)
                // The reply is width, height, left and top as longs, then the coloured flag (RGBA
                // rather than alpha), then the pixel bytes.
                out.writeLong(image.width); out.writeLong(image.height); out.writeLong(image.left); out.writeLong(image.top); out.writeBoolean(image.colored); out.writeBytes(image.pixels)
                return out.toByteArray()
            }
            88 -> { val bytes = reader.readBytes(); val requested = reader.readString()
                var family = ""; var err = ""
                synchronized(TypefaceCache.instance) {
                    try {
                        // The font bytes are written to a temporary file in the cache directory
                        // because Typeface.createFromFile loads from a file. The file is deleted
                        // once the typeface is loaded.
                        val tmp = File.createTempFile("font", ".ttf", HostBridge.app.cacheDir)
                        tmp.writeBytes(bytes)
                        val tf = try { Typeface.createFromFile(tmp) } finally { tmp.delete() }
                        // An empty requested name becomes "font" plus the number of families
                        // already registered plus one. For example, two existing families give
                        // "font3".
                        val name = if (requested.isEmpty()) "font${TypefaceCache.typefaceFamilies.size + 1}" else requested
                        // A name that is already registered gets this typeface appended to its
                        // list.
                        TypefaceCache.typefaceFamilies.getOrPut(name) { ArrayList() }.add(tf)
                        // Cached per-key typefaces are cleared so later lookups see the newly
                        // registered family.
                        TypefaceCache.typefaceByKey.clear()
                        family = name
                    } catch (e: Exception) { err = "mygo: ${e.message}" }
                }
                // On failure the family is empty and err carries the exception message.
                out.writeString(family); out.writeString(err)
                return out.toByteArray() }
            89 -> { reader.readLong(); reader.readDouble() }
            90 -> { val stackId = reader.readLong(); val index = reader.readLong(); val title = reader.readString()
                val tabs = PageStackManager.stackTabs[stackId] ?: return null
                // The menu item whose id equals index is retitled before any of the checks below.
                tabs.bar.menu.findItem(index.toInt())?.title = title
                val stack = tabs.stacks.getOrNull(index.toInt()) ?: return null
                val entry = stack.pages.firstOrNull() ?: return null
                val holder = entry.container
                val sheet = entry.sheetContent
                // Stacks whose root page's session has an entry in pageStates are left alone.
                if (sheet.sessionId in PageStackManager.pageStates) return null
                val existing = entry.toolbar
                // An empty title removes the toolbar, an existing toolbar is retitled, and
                // otherwise a toolbar is created. Content padding is refreshed only when a toolbar
                // is added or removed.
                if (title.isEmpty()) { if (existing != null) { holder.removeView(existing); entry.toolbar = null; PageStackManager.refreshContentPadding() } }
                else if (existing != null) existing.title = title
                else {
                    val bar = PageStackManager.createToolbar(sheet, title)
                    // The toolbar is inserted at index 0, above the page content.
                    holder.addView(bar, 0, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    entry.toolbar = bar
                    PageStackManager.refreshContentPadding()
                } }
            91 -> { reader.readLong(); val stateId = reader.readLong(); val nVals = reader.readVarint().toInt()
                // The number of sizes is capped by the bytes left divided by 8. For example, a
                // count of 1000 with 24 bytes remaining reads only 3 doubles.
                val sizes = DoubleArray(minOf(nVals, (msg.size - reader.position) / 8).coerceAtLeast(0)) { reader.readDouble() }
                val large = reader.readBoolean(); val undismissable = reader.readBoolean(); val cornerRadius = reader.readDouble(); reader.readDouble(); reader.readBoolean()
                val node = HostBridge.viewsById[stateId] ?: return null
                val sheetsByStack = PageStackManager.sheetsByStack
                val oldStack = PageStackManager.stacks.get(node.sessionId)
                if (oldStack != null) {
                    // An old stack is removed from the root only if it is neither a tab stack nor
                    // anchored to a sheet. It is always dropped from the stacks map.
                    if (oldStack.tabs == null && oldStack !in sheetsByStack) { HostBridge.root.removeView(oldStack); PageStackManager.postLayoutUpdate() }
                    PageStackManager.stacks.remove(node.sessionId)
                }
                // An empty size list falls back to a single value of 1.0.
                val resolved = if (sizes.isEmpty()) doubleArrayOf(1.0) else sizes
                val target = PageStack(node.context)
                val firstPage = PageStackManager.createPage(node, null, false)
                target.pages.add(firstPage)
                target.addView(firstPage.container, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                PageStackManager.stacks.put(node.sessionId, target)
                val sheet = ValueSeries(node, target, resolved, large, undismissable, cornerRadius)
                PageStackManager.openSheets.add(sheet)
                PageStackManager.sheetsById.put(node.sessionId, sheet)
                // The sheet is registered in openSheets, sheetsById and the stack-to-sheet map
                // before it is shown. It is shown only when an activity exists.
                sheetsByStack[target] = sheet
                HostBridge.activity?.let { PageStackManager.showBottomSheet(sheet, it) }
                HostBridge.updateBackCallback()
            }
            92 -> {
                val stateId = reader.readLong(); val expand = reader.readBoolean()
                HostBridge.viewsById[stateId]?.let { node ->
                    val sheet = PageStackManager.sheetsById[node.sessionId]
                    if (sheet == null) {
                        // With no sheet for the session, a message with varint 63 and the session
                        // id is sent through the dispatcher.
                        MessageDispatcher.send(Looper.myLooper(), BinaryMessageWriter().apply { writeVarint(63L); writeLong(node.sessionId) }.toByteArray())
                    } else {
                        val dialog = sheet.dialog
                        // A sheet without a dialog is removed directly. Otherwise the expand flag
                        // is set on the dialog before it is dismissed.
                        if (dialog == null) PageStackManager.removeSheet(sheet, true)
                        else { dialog.dismissWithAnimation = expand; dialog.dismiss() }
                    }
                }
                HostBridge.updateBackCallback()
            }
            93 -> {
                val pageId = reader.readLong(); val tabIndex = reader.readLong(); reader.readBoolean()
                HostBridge.viewsById[pageId]?.let { node ->
                    val sheet = PageStackManager.sheetsById[node.sessionId] ?: return@let
                    // The sheet index changes only when tabIndex is within sheet.indexToState.
                    val state = sheet.indexToState.getOrNull(tabIndex.toInt()) ?: return@let
                    sheet.index = tabIndex.toInt()
                    sheet.dialog?.behavior?.state = state
                }
            }
            94 -> { reader.readLong()
                reader.readDouble() }
            else -> {}
        }
        // Reached by every branch that has no reply, and by unknown opcodes.
        return null
    }
}
