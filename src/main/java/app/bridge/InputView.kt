/*
 * The focusable view of a page group (also called its editor view): it fills the group's
 * container, gives the input method an EditorInputConnection for the field the native side is
 * editing, serves accessibility through a NodeInfoProvider and autofill through one virtual child,
 * and sends touches (message 47), keys (48) and scrolls (56) to the native side in dp. It is the
 * surface the page is drawn into: the native window for its Surface is kept in the host while the
 * surface lives.
 */
package app.bridge

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import android.util.SparseArray
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewStructure
import android.view.accessibility.AccessibilityNodeProvider
import android.view.autofill.AutofillValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import dev.mygo.MyGoNative
import messaging.MessageDispatcher
import pool.EditorCommands

class InputView(context: Context, val host: AccessibilityHost) : SurfaceView(context), SurfaceHolder.Callback {
    private var nodeProvider: NodeInfoProvider? = null

    init {
        isFocusable = true
        isFocusableInTouchMode = true
        holder.addCallback(this)
    }

    /** The native side makes its window for the new surface, then hears of its size. */
    override fun surfaceCreated(holder: SurfaceHolder) {
        host.nativeHandle = MyGoNative.acquireNativeWindow(holder.surface)
        host.sendRefreshRate(true)
        host.scheduleFrame()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        host.sendRefreshRate(true)
        host.scheduleFrame()
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = host.releaseWindow()

    override fun onCheckIsTextEditor(): Boolean = host.selection.active

    /** No connection while no field is active; otherwise the field's input type and action. */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val state = host.selection
        if (!state.active) return null
        outAttrs.inputType = host.inputTypeFlags(state)
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or when (state.inputAction) {
            "done" -> EditorInfo.IME_ACTION_DONE
            "go" -> EditorInfo.IME_ACTION_GO
            "next" -> EditorInfo.IME_ACTION_NEXT
            "previous" -> EditorInfo.IME_ACTION_PREVIOUS
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "send" -> EditorInfo.IME_ACTION_SEND
            "none" -> EditorInfo.IME_ACTION_NONE
            else -> EditorInfo.IME_ACTION_UNSPECIFIED
        }
        outAttrs.initialSelStart = state.selectionStart.toInt()
        outAttrs.initialSelEnd = state.selectionEnd.toInt()
        return EditorInputConnection(host, this)
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider =
        nodeProvider ?: NodeInfoProvider(host).also { nodeProvider = it }

    /** Each pointer's id and position in dp, after the action, its pointer id and the time. */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) requestFocus()
        val density = AccessibilityHost.density()
        val writer = MessageDispatcher.newMessage(47L, host.hostId)
        writer.writeLong(event.actionMasked.toLong())
        writer.writeLong(event.getPointerId(event.actionIndex).toLong())
        writer.writeLong(event.eventTime)
        writer.writeLong(event.pointerCount.toLong())
        for (index in 0 until event.pointerCount) {
            writer.writeLong(event.getPointerId(index).toLong())
            writer.writeDouble(event.getX(index) / density)
            writer.writeDouble(event.getY(index) / density)
        }
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        return true
    }

    /** Scrolls from a pointer, with the position in dp and both scroll amounts. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (!event.isFromSource(InputDevice.SOURCE_CLASS_POINTER) || event.actionMasked != MotionEvent.ACTION_SCROLL) {
            return super.onGenericMotionEvent(event)
        }
        val density = AccessibilityHost.density()
        val writer = MessageDispatcher.newMessage(56L, host.hostId)
        writer.writeDouble(event.x / density)
        writer.writeDouble(event.y / density)
        writer.writeDouble(event.getAxisValue(MotionEvent.AXIS_HSCROLL).toDouble())
        writer.writeDouble(event.getAxisValue(MotionEvent.AXIS_VSCROLL).toDouble())
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = sendKey(event, true) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = sendKey(event, false) || super.onKeyUp(keyCode, event)

    /** A key by name (see KEY_CODES) or by the character it types; other keys are not handled. */
    private fun sendKey(event: KeyEvent, down: Boolean): Boolean {
        val char = event.unicodeChar
        val name = AccessibilityHost.KEY_CODES[event.keyCode]
            ?: if (char > 0) String(Character.toChars(char)) else return false
        val writer = MessageDispatcher.newMessage(48L, host.hostId)
        writer.writeString(name)
        writer.writeBoolean(down)
        writer.writeLong(event.metaState.toLong())
        MessageDispatcher.dispatch(Looper.myLooper(), writer.toByteArray())
        return true
    }

    /** One virtual child for the active field when its content type has an autofill hint. */
    override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
        super.onProvideAutofillVirtualStructure(structure, flags)
        val state = host.selection
        val hint = AccessibilityHost.autofillHint(state) ?: return
        if (!state.active) return
        val child = structure.newChild(structure.addChildCount(1))
        child.setAutofillId(structure.autofillId!!, host.virtualId)
        child.setAutofillHints(arrayOf(hint))
        child.setAutofillType(View.AUTOFILL_TYPE_TEXT)
        child.setAutofillValue(AutofillValue.forText(host.currentText(state)))
        child.setInputType(host.inputTypeFlags(state))
        val density = AccessibilityHost.density()
        child.setDimens((state.x * density).toInt(), (state.y * density).toInt(), 0, 0,
            (state.width * density).toInt(), (state.height * density).toInt())
    }

    /** An autofilled value replaces the whole text of the active field. */
    override fun autofill(values: SparseArray<AutofillValue>) {
        val value = values.get(host.virtualId) ?: return
        if (!value.isText) return
        host.sendEdit(EditorCommands.commitText(host.hostId, true, host.selection.fieldId, value.textValue.toString()))
    }
}
