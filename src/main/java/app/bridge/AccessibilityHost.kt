/*
 * Hosts a text field for native code: an InputView fills a ContainerView, and other hosts can be
 * added to that container as panes. Native replies are decoded into the shared `selection` state,
 * and changes in it are reported to the input method and autofill. The class also builds input
 * type flags and sends accessibility events. It reports the surface size and refresh rate, posts
 * Choreographer frames and tracks display changes. Teardown runs in a fixed order in `dispose`,
 * which ends by releasing the native window.
 */
package app.bridge

import android.content.Context
import android.content.MutableContextWrapper
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.ActionMode
import android.view.Choreographer
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.Magnifier

import dev.mygo.MyGoNative
import messaging.MessageDispatcher
import messages.MessageBuilder

/**
 * Text editing host: an [InputView] inside a [ContainerView]. Panes are other
 * hosts placed as overlays inside the container.
 */
class AccessibilityHost(context: MutableContextWrapper, @JvmField val hostId: Long) :
    PopupLayoutTracker(context, hostId) {

    @JvmField
    var actionMode: ActionMode? = null
    var magnifier: Magnifier? = null
    /**
     * Native window handle; zero means none, so releaseWindow returns early on zero and sets it
     * back to zero after release.
     */
    var nativeHandle: Long = 0
    /**
     * Makes sure at most one Choreographer callback is posted through scheduleFrame; dispose reads
     * it to remove that callback.
     */
    var frameScheduled = false
    var lastVisible = false
    /**
     * Last rate reported by sendRefreshRate; it starts at 0.0 while reported rates are always
     * positive, so the first unforced call always sends.
     */
    var refreshRate = 0.0
    /**
     * Mirrors whether displayListener is registered, so setListening acts only when the requested
     * state differs.
     */
    var displayListening = false
    /**
     * Pixel size captured by the last forced sendRefreshRate; unforced calls resend these cached
     * values.
     */
    var width = 0
    var height = 0
    var bufferedFrames: ArrayList<Any>? = null
    var refreshPending = false
    val inputView = InputView(context, this)
    /**
     * The input view is added with both dimensions set to match its parent, so it fills the
     * container.
     */
    val container = ContainerView(context, this).also {
        it.addView(inputView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    /**
     * Returning the container means that when this host is added as a pane elsewhere, its whole
     * container is moved there.
     */
    override fun getAnchorView(): View = container
    val attachListener = ViewAttachListener(this)
    init { inputView.addOnAttachStateChangeListener(attachListener); inputView.addOnLayoutChangeListener(attachListener) }
    val frameCallback = FrameTicker(0, this)
    /**
     * Queued runnables that runPendingActions runs in order and then clears.
     */
    val pendingActions = ArrayList<Runnable>()
    val handler = Handler(Looper.getMainLooper())
    val pendingRunnable = PendingRunnable(this, 0)
    val displayListener = DisplayChangeListener(this)
    /**
     * Cached window of the field text with its offsets and ranges; sendEdit overwrites
     * it, and textBetween and currentText read it.
     */
    @JvmField
    var selection = EditorSelection()
    val overlays = ArrayList<OverlayVisibility>()
    /**
     * Virtual child id used in autofill value-change reports.
     */
    val virtualId = 1
    @JvmField
    var focusedId = -1
    /**
     * Accessibility nodes fetched by NodeInfoProvider; null until fetched, and reset to null when
     * the native side reports a change (Host call 76) so the next query fetches them again.
     */
    @JvmField
    var nodes: List<VirtualNode>? = null
    /** Set by the native side (Host call 80) when this group handles the back button itself. */
    var canNavigateBack = false

    companion object {
        /** Sends an edit to the native side and applies the editor state it answers. */
        @JvmStatic
        fun dispatch(host: AccessibilityHost, bytes: ByteArray) = host.sendEdit(bytes)

        /**
         * Key names by Android key code; DPAD_CENTER maps to the same name as ENTER.
         */
        val KEY_CODES: Map<Int, String> = mapOf(
            KeyEvent.KEYCODE_ENTER to "Enter",
            KeyEvent.KEYCODE_ESCAPE to "Escape",
            KeyEvent.KEYCODE_DEL to "Backspace",
            KeyEvent.KEYCODE_TAB to "Tab",
            KeyEvent.KEYCODE_SPACE to "Space",
            KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
            KeyEvent.KEYCODE_MOVE_HOME to "Home",
            KeyEvent.KEYCODE_MOVE_END to "End",
            KeyEvent.KEYCODE_PAGE_UP to "PageUp",
            KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
            KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft",
            KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
            KeyEvent.KEYCODE_DPAD_UP to "ArrowUp",
            KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
            KeyEvent.KEYCODE_DPAD_CENTER to "Enter")

        /** Maps the field's content type to an Android autofill hint. */
        fun autofillHint(state: EditorSelection): String? = when (state.autofillHint) {
            "oneTimeCode" -> "smsOTPCode"
            "newPassword" -> "password"
            "address" -> "postalAddress"
            "creditCard" -> "creditCardNumber"
            "username" -> "username"
            "name" -> "name"
            "email" -> "emailAddress"
            "phone" -> "phone"
            "password" -> "password"
            "postalCode" -> "postalCode"
            else -> null
        }

        /**
         * Scale between view pixels and the logical units exchanged with native code.
         */
        @JvmStatic
        fun density(): Double = HostBridge.getDisplayDensity().toDouble()

        /**
         * Reads left, top, width and height in logical units and scales each edge separately; at
         * density 2.0, the values 10, 20, 30, 40 give Rect(20, 40, 80, 120).
         */
        fun BinaryMessageWriter.readRect(density: Double): Rect {
            val l = readDouble()
            val t = readDouble()
            val w = readDouble()
            val h = readDouble()
            return Rect(
                (l * density).toInt(),
                (t * density).toInt(),
                ((l + w) * density).toInt(),
                ((t + h) * density).toInt(),
            )
        }
    }

    /**
     * Removes a posted frame callback, stops display updates and runs queued actions so none are
     * dropped, and only then releases the native window.
     */
    override fun release() {
        if (frameScheduled) Choreographer.getInstance().removeFrameCallback(frameCallback)
        setListening(false)
        runPendingActions()
        releaseWindow()
    }

    override fun applyBackgroundColor(color: Int) {
        container.setBackgroundColor(color)
    }

    fun sendEdit(bytes: ByteArray) {
        // The bytes go to the native side, along with whether this is the main thread; on a null
        // reply the method returns and leaves the state unchanged.
        val result = MyGoNative.event(bytes, Looper.myLooper() == Looper.getMainLooper()) ?: return
        val reader = BinaryMessageWriter(result)
        val text = reader.readString()
        val baseOffset = reader.readLong()
        val endOffset = reader.readLong()
        val selStart = reader.readLong()
        val selEnd = reader.readLong()
        val compStart = reader.readLong()
        val compEnd = reader.readLong()
        reader.readDouble();
        reader.readDouble();
        reader.readDouble();
        reader.readDouble()
        val state = selection
        // This is computed before the state is overwritten, so the input method hears only about
        // changes to the ranges; a text-only change does not call updateSelection.
        val selectionChanged = selStart != state.selectionStart || selEnd != state.selectionEnd ||
                compStart != state.composingStart || compEnd != state.composingEnd
        state.text = text
        state.baseOffset = baseOffset
        state.textLength = endOffset
        state.selectionStart = selStart
        state.selectionEnd = selEnd
        state.composingStart = compStart
        state.composingEnd = compEnd
        // Only fields whose content type maps to an autofill hint report values, and they report
        // the full text, which currentText may fetch natively.
        if (autofillHint(state) != null) {
            context.getSystemService(AutofillManager::class.java)?.notifyValueChanged(
                    inputView,
                    virtualId,
                    AutofillValue.forText(currentText(state))
            )
        }

        if (selectionChanged) {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .updateSelection(inputView, state.selectionStart.toInt(), state.selectionEnd.toInt(), state.composingStart.toInt(), state.composingEnd.toInt())
        }
    }

    /** Builds the EditorInfo input type flags for the field. */
    fun inputTypeFlags(state: EditorSelection): Int {
        val inputType = state.inputType
        var freeText = true
        // Each named type starts from its own base value; any other string, including empty and
        // "search", gets 1.
        var flags = when (inputType) {
            "number" -> InputType.TYPE_CLASS_NUMBER
            "url" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            "email" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            "phone" -> InputType.TYPE_CLASS_PHONE
            "decimal" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_FLAG_DECIMAL
            else -> InputType.TYPE_CLASS_TEXT
        }
        // Obscured fields return at once: decimal's 12290 also has 2 in its low four bits and so
        // gets 18, while phone's 3 gets 129.
        if (state.obscureText) {
            // Numeric or text password variant.
            return if (flags and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_NUMBER) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
                else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // Only bases with 1 in their low four bits go on (url 17, email 33 and the default 1);
        // number, phone and decimal return unchanged.
        if (flags and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return flags
        if (state.multiline) flags = flags or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        var autocorrectFlags = 0
        // Any named type other than "search" clears freeText, which removes the default
        // capitalization and autocorrect.
        if (inputType.length != 0 && inputType != "search") freeText = false
        // An explicit capitalization always wins; a missing or unknown one gives 16384 only for
        // free text.
        val capitalizationFlags = when (state.capitalization) {
            "none" -> 0
            "words" -> InputType.TYPE_TEXT_FLAG_CAP_WORDS
            "sentences" -> InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            "characters" -> InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            else -> if (freeText) InputType.TYPE_TEXT_FLAG_CAP_SENTENCES else 0
        }
        val combined = flags or capitalizationFlags
        val autocorrect = state.autocorrect
        // "off" takes priority; otherwise the flag is set for "on" or free text. For example, an
        // empty multiline type with defaults gives 1|0x20000|16384|32768 = 180225.
        if (autocorrect == "off") {
            autocorrectFlags = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        } else if (autocorrect == "on" || freeText) {
            autocorrectFlags = InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        }
        return combined or autocorrectFlags
    }

    fun sendAccessibilityEvent(virtualViewId: Int, eventType: Int) {
        val view: View = inputView
        @Suppress("DEPRECATION")
        val event = if (Build.VERSION.SDK_INT >= 30) {
            AccessibilityEvent(eventType)
        } else {
            AccessibilityEvent.obtain(eventType)
        }
        event.packageName = context.packageName
        // The event's source is the input view's virtual child, and nothing is sent when its
        // parent is not a ViewGroup.
        event.setSource(view, virtualViewId)
        (view.parent as? ViewGroup)?.requestSendAccessibilityEvent(view, event)
    }

    /** Reports size and refresh rate; without [force] only when the rate changed. */
    fun sendRefreshRate(force: Boolean) {
        val view: View = inputView
        // A missing display or a non-positive rate falls back to 60.
        val rate = view.display?.refreshRate?.toDouble()?.takeIf { it > 0.0 } ?: 60.0
        if (!force && rate == refreshRate) return
        refreshRate = rate
        if (force) {
            width = view.width
            height = view.height
        }
        // Sizes are sent in logical units: 1080 px at density 2.625 becomes about 411.4.
        val bytes = MessageBuilder.surfaceChanged(
            hostId,
            nativeHandle,
            width / density(),
            height / density(),
            density(),
            rate
        )
        MessageDispatcher.dispatch(Looper.myLooper(), bytes)
    }

    /** Text between two absolute offsets, fetched natively when outside the cached window. */
    fun textBetween(start: Int, end: Int): String {
        val state = selection
        val base = state.baseOffset.toInt()
        val from = start - base
        val to = end - base
        // Example: with baseOffset 100 and 50 cached characters, textBetween(110, 120) returns
        // substring(10, 20), while textBetween(90, 120) gives from = -10 and goes native.
        if (from >= 0 && to <= state.text.length && from <= to) {
            return state.text.substring(from, to)
        }
        // Message 57 carries both absolute offsets to the native side; a null reply yields an
        // empty string.
        val writer = MessageDispatcher.newMessage(57L, hostId)
        writer.writeLong(start.toLong())
        writer.writeLong(end.toLong())
        val result = MyGoNative.event(writer.toBytes(), Looper.myLooper() == Looper.getMainLooper())
        val reader = if (result == null) null else BinaryMessageWriter(result)
        if (reader == null) return ""
        val text = reader.readString()
        reader.readLong()
        reader.readLong()
        return text
    }

    fun runPendingActions() {
        handler.removeCallbacks(pendingRunnable)
        if (pendingActions.isNotEmpty()) {
            // The list is copied and cleared before running, so actions that queue new ones don't
            // change the list being iterated; the new ones wait for the next call.
            val actions = ArrayList(pendingActions)
            pendingActions.clear()
            for (action in actions) action.run()
        }
    }

    /** Forwards a touch on a pane to the input view, in the input view's coordinates. */
    fun forwardTouch(event: MotionEvent, pane: PaneView) {
        val paneLocation = IntArray(2)
        val inputLocation = IntArray(2)
        pane.getLocationInWindow(paneLocation)
        inputView.getLocationInWindow(inputLocation)
        // A copy is shifted and recycled so the caller's event keeps its coordinates.
        val copy = MotionEvent.obtain(event)
        // The shift is the pane position minus the input position: a pane at y 200 and an input
        // view at y 50 add 150 to y.
        copy.offsetLocation(
            (paneLocation[0] - inputLocation[0]).toFloat(),
            (paneLocation[1] - inputLocation[1]).toFloat()
        )
        inputView.onTouchEvent(copy)
        copy.recycle()
    }

    fun addPane(child: PopupLayoutTracker) {
        child.editor = this
        (child.getAnchorView().parent as? ViewGroup)?.removeView(child.getAnchorView())
        val layout = FrameLayout(context)
        // The wrapper clips the pane, and both the wrapper and the pane start at zero size.
        layout.clipChildren = true
        layout.addView(child.getAnchorView(), FrameLayout.LayoutParams(0, 0))
        val params = FrameLayout.LayoutParams(0, 0)
        // Index 0 places the wrapper first in drawing order, behind the input view and any earlier
        // panes.
        container.addView(layout, 0, params)
        // Only the first pane posts PendingRunnable with argument 1.
        if (overlays.isEmpty()) {
            container.post(PendingRunnable(this, 1))
        }
        val overlay = OverlayVisibility(child, layout)
        // New overlays start hidden.
        overlay.setVisible(false)
        overlays.add(overlay)
    }

    fun setListening(listen: Boolean) {
        if (listen == displayListening) return
        displayListening = listen
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // Display callbacks arrive through the main-looper handler.
        if (listen) displayManager.registerDisplayListener(displayListener, handler)
        else displayManager.unregisterDisplayListener(displayListener)
    }

    fun releaseWindow() {
        if (nativeHandle == 0L) return
        val writer = BinaryMessageWriter()
        // The native side is sent tag 46 with the host id before the handle is released; the
        // handle is then zeroed, so a repeated call returns early.
        writer.writeTag(46L)
        writer.writeLong(hostId)
        MyGoNative.event(writer.toBytes(), Looper.myLooper() == Looper.getMainLooper())
        MyGoNative.releaseNativeWindow(nativeHandle)
        nativeHandle = 0
    }

    fun scheduleFrame() {
        // While frameScheduled is true, further calls post nothing.
        if (frameScheduled) return
        frameScheduled = true
        Choreographer.getInstance().postFrameCallback(frameCallback)
    }

    fun currentText(state: EditorSelection): String {
        // The cached text is complete only when it starts at offset 0 and its length equals
        // textLength; otherwise the range 0 to textLength is fetched through textBetween.
        if (state.baseOffset == 0L && state.text.length.toLong() == state.textLength) {
            return state.text
        }
        return textBetween(0, state.textLength.toInt())
    }

    /** Host call 73: the input method drops its editor state and asks for a fresh connection. */
    fun resetSession() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).restartInput(inputView)
    }
}
