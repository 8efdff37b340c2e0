/*
 * Drives page groups through Host.call and through Android's input method, autofill and
 * accessibility entry points. It checks both the views and the messages in NativeStandIn, whose
 * first field after the tag is the group id. Shadows of InputMethodManager and AutofillManager add
 * each call to the shared calls list, so a test can compare the exact order. Group 5 is the one
 * under test, and showGroup attaches it to the root before the looper runs.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import dev.mygo.AppStart;
import dev.mygo.Host;
import dev.mygo.NativeStandIn;
import dev.mygo.StartedHostTest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAutofillManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowLooper;

/** Page groups driven through Host.call, the input method and accessibility: children, surface, frames, editing, nodes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageGroupTest.RecordingInput.class, PageGroupTest.RecordingAutofill.class})
public class PageGroupTest extends StartedHostTest {
    /** The input method and autofill calls the host made, in order. */
    static final List<String> calls = new ArrayList<>();

    // Records restart, show, hide and selection updates into calls, in the order the host makes
    // them.
    @Implements(InputMethodManager.class)
    public static class RecordingInput extends ShadowInputMethodManager {
        @Implementation protected void restartInput(View view) { calls.add("restart"); }
        /**
         * List.add returns true, so show and hide report success.
         */
        @Implementation protected boolean showSoftInput(View view, int flags) { return calls.add("show"); }
        @Implementation protected boolean hideSoftInputFromWindow(IBinder token, int flags) { return calls.add("hide"); }
        @Implementation protected void updateSelection(View view, int start, int end, int cStart, int cEnd) {
            calls.add("selection " + start + " " + end);
        }
    }

    // Records entering and leaving a field, commits and value changes into calls.
    @Implements(AutofillManager.class)
    public static class RecordingAutofill extends ShadowAutofillManager {
        /**
         * The entered bounds are kept in Rect short form, so the test can compare pixel positions.
         */
        @Implementation protected void notifyViewEntered(View view, int id, Rect bounds) { calls.add("entered " + bounds.toShortString()); }
        @Implementation protected void notifyViewExited(View view, int id) { calls.add("exited"); }
        @Implementation protected void commit() { calls.add("commit"); }
        @Implementation protected void notifyValueChanged(View view, int id, AutofillValue value) { calls.add("value " + value.getTextValue()); }
    }

    @Before
    public void setUp() {
        // calls is static and shared by every test, so it is emptied before each one.
        calls.clear();
    }

    private static BinaryMessageWriter op(long opcode, long... longs) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeOpcode(opcode);
        for (long v : longs) w.writeLong(v);
        return w;
    }

    /** Host call 7: a page group (or a child group under parent). */
    private static AccessibilityHost createGroup(long id, long parent) {
        createView(id, parent, true);
        return HostBridge.INSTANCE.getPageGroup(id);
    }

    /** Host call 7: a page group or a web page, under parent when that is not 0. */
    private static void createView(long id, long parent, boolean group) {
        // Positional arguments of host call 7: the id, the group flag, two empty strings, a false
        // flag, a colour of 0, the parent (0 for the root) and an empty list.
        NativeStandIn.call(7, id, group, "", "", false, 0, parent, Collections.emptyList());
    }

    /** Shows group 5 on the root (Host call 10); Android then gives its input view a surface. */
    private static AccessibilityHost showGroup() {
        AccessibilityHost group = createGroup(5, 0);
        Host.call(op(10, 5).toByteArray());
        ShadowLooper.idleMainLooper();
        // Calls AppStart.surfaces, then runs the main looper 100 ms ahead so delayed work has run
        // before the test reads the group.
        AppStart.surfaces();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return group;
    }

    /** Host call 74 with the given field state. */
    private static void edit(EditorSelection s) {
        BinaryMessageWriter w = op(74, 5);
        // Field order for host call 74: active, keyboard request and field id, then the rect in
        // dp, a false flag, multiline and obscure, six strings and six offsets.
        w.writeBoolean(s.active); w.writeLong(s.keyboardRequest); w.writeLong(s.fieldId);
        for (double v : new double[] {s.x, s.y, s.width, s.height}) w.writeDouble(v);
        w.writeBoolean(false); w.writeBoolean(s.multiline); w.writeBoolean(s.obscureText);
        for (String v : new String[] {s.inputType, s.inputAction, s.capitalization, s.autofillHint, s.autocorrect, s.text}) w.writeString(v);
        for (long v : new long[] {s.baseOffset, s.textLength, s.selectionStart, s.selectionEnd, s.composingStart, s.composingEnd}) w.writeLong(v);
        Host.call(w.toByteArray());
    }

    private static EditorSelection field(String text, long selStart, long selEnd) {
        EditorSelection s = new EditorSelection();
        // Field 9 at (10, 10), 10 by 10 dp, with no composing region (-1, -1); the remaining
        // fields keep EditorSelection's defaults.
        s.active = true; s.fieldId = 9; s.x = 10; s.y = 10; s.width = 10; s.height = 10;
        s.text = text; s.textLength = text.length(); s.selectionStart = selStart; s.selectionEnd = selEnd;
        s.composingStart = -1; s.composingEnd = -1;
        return s;
    }

    /** The text state a native reply carries: text, base offset, length, selection, composing, caret. */
    private static byte[] state(String text, long base, long length, long selStart, long selEnd) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeString(text);
        // Composing start and end are -1, followed by four zero doubles; callers supply the base,
        // length and selection.
        for (long v : new long[] {base, length, selStart, selEnd, -1, -1}) w.writeLong(v);
        for (int i = 0; i < 4; i++) w.writeDouble(0);
        return w.toByteArray();
    }

    /** The fields (after the tag and the group id) of the last message with this tag. */
    private static BinaryMessageWriter last(long tag) {
        List<NativeStandIn.Message> found = NativeStandIn.withTag(tag);
        // fields() starts after the tag, so the first long read is the group id, checked to be 5.
        BinaryMessageWriter r = found.get(found.size() - 1).fields();
        assertEquals(5, r.readLong());
        return r;
    }

    private static void places(long... children) {
        BinaryMessageWriter places = new BinaryMessageWriter();
        for (long child : children) {
            places.writeLong(child);
            // For each child: its id, eight doubles, a count of 1 and one rect (0, 0, 1, 1) in dp.
            for (double v : new double[] {10, 20, 30, 40, 5, 5, 100, 100}) places.writeDouble(v);
            places.writeLong(1);
            for (double v : new double[] {0, 0, 1, 1}) places.writeDouble(v);
        }
        BinaryMessageWriter w = op(9, 5);
        w.writeBytes(places.toByteArray());
        Host.call(w.toByteArray());
    }

    // Children 6 and 7 become overlays of group 5, with the group as their editor. Op 9 shows and
    // orders the children it lists and hides the others. Op 12 on a child drops its frame; on the
    // group it sends tag 46 and releases every acquired window.
    @Test
    public void placesChildrenInOrderAndClosingReleasesWindow() {
        AccessibilityHost group = showGroup();
        AccessibilityHost child = createGroup(6, 5);
        createGroup(7, 5);
        assertEquals(2, group.getOverlays().size());
        assertEquals(group, child.editor);
        double density = AccessibilityHost.density();
        OverlayVisibility placed = group.getOverlays().get(0);
        OverlayVisibility second = group.getOverlays().get(1);
        assertEquals(Boolean.FALSE, placed.visible);
        // Record order becomes drawing order: 7 first, then 6, then the input view on top.
        places(7, 6);
        assertEquals(Boolean.TRUE, placed.visible);
        assertEquals(0, group.getContainer().indexOfChild(second.container));
        assertEquals(1, group.getContainer().indexOfChild(placed.container));
        assertEquals(group.getInputView(), group.getContainer().getChildAt(2));
        // The frame starts at 5 dp, scaled and then truncated to whole pixels.
        assertEquals((int) (5 * density), ((FrameLayout.LayoutParams) placed.container.getLayoutParams()).leftMargin);
        FrameLayout.LayoutParams childParams = (FrameLayout.LayoutParams) child.getContainer().getLayoutParams();
        // Each value is scaled and truncated before subtracting; at density 1.5, for example,
        // (int) 15.0 - (int) 7.5 gives 15 - 7 = 8, not 7.5.
        assertEquals((int) (10 * density) - (int) (5 * density), childParams.leftMargin);
        assertEquals((int) (40 * density) - (int) (10 * density), childParams.width);
        // The single rect (0, 0, 1, 1) in dp becomes a region of density by density pixels,
        // truncated.
        assertEquals(Collections.singletonList(new Rect(0, 0, (int) density, (int) density)), placed.regions);
        // A place list without a child deactivates it.
        places(6);
        assertEquals(Boolean.TRUE, placed.visible);
        assertEquals(Boolean.FALSE, second.visible);
        assertEquals(View.GONE, second.container.getVisibility());
        // Closing a child removes its frame; closing the group releases its native window.
        Host.call(op(12, 7).toByteArray());
        assertEquals(1, group.getOverlays().size());
        assertEquals(-1, group.getContainer().indexOfChild(second.container));
        // One window is acquired, by the shown group.
        assertEquals(1, NativeStandIn.acquiredWindows.size());
        Host.call(op(12, 5).toByteArray());
        assertEquals(5, NativeStandIn.withTag(46).get(0).fields().readLong());
        assertEquals(NativeStandIn.acquiredWindows, NativeStandIn.releasedWindows);
        assertNull(HostBridge.INSTANCE.getPageGroup(5));
    }

    // The shown group sends tag 45 with its window, its size in dp, the density and the refresh
    // rate. Adding a pane starts tag-49 frame requests, and a true answer asks for another. A
    // refresh-rate change sends a new tag 45 until the group is closed.
    @Test
    public void shownGroupReportsItsSurfaceAndTicksFrames() {
        AccessibilityHost group = showGroup();
        View input = group.getInputView();
        assertTrue(input.getWidth() > 0);
        BinaryMessageWriter surface = last(45);
        assertEquals((long) NativeStandIn.acquiredWindows.get(0), surface.readLong());
        assertEquals(input.getWidth() / AccessibilityHost.density(), surface.readDouble(), 1e-9);
        assertEquals(input.getHeight() / AccessibilityHost.density(), surface.readDouble(), 1e-9);
        assertEquals(AccessibilityHost.density(), surface.readDouble(), 0);
        assertEquals(input.getDisplay().getRefreshRate(), surface.readDouble(), 1e-3);
        // The first pane asks for a frame, which tells the native side its time; a true answer
        // asks for the next one.
        BinaryMessageWriter yes = new BinaryMessageWriter();
        yes.writeBoolean(true);
        NativeStandIn.reply(49, yes.toByteArray());
        int frames = NativeStandIn.withTag(49).size();
        createView(6, 5, false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Exactly two tag-49 messages follow the new pane.
        assertEquals(frames + 2, NativeStandIn.withTag(49).size());
        BinaryMessageWriter first = NativeStandIn.withTag(49).get(frames).fields();
        assertEquals(5, first.readLong());
        long time = first.readLong();
        // The second frame carries a later time than the first, and no frame stays scheduled.
        assertTrue(time > 0 && last(49).readLong() > time);
        assertFalse(group.getFrameScheduled());
        // A display change with a new rate is reported once the group listens.
        int surfaces = NativeStandIn.withTag(45).size();
        shadowOf(input.getDisplay()).setRefreshRate(120);
        ShadowDisplayManager.changeDisplay(input.getDisplay().getDisplayId(), "");
        ShadowLooper.idleMainLooper();
        assertEquals(surfaces + 1, NativeStandIn.withTag(45).size());
        surface = last(45);
        surface.readLong();
        for (int i = 0; i < 3; i++) surface.readDouble();
        // After the window and three doubles, the refresh rate is now 120.
        assertEquals(120, surface.readDouble(), 0);
        assertTrue(group.getDisplayListening());
        Host.call(op(12, 5).toByteArray());
        // Closing the group stops it listening for display changes.
        assertFalse(group.getDisplayListening());
    }

    // The editor state from op 74 drives focus, the keyboard and autofill; the shadows record the
    // calls it makes.
    @Test
    public void editorStateDrivesFocusKeyboardAndAutofill() {
        AccessibilityHost group = createGroup(5, 0);
        EditorSelection s = field("pw", 2, 2);
        s.obscureText = true;
        s.autofillHint = "password";
        edit(s);
        // The 10 dp rect becomes pixels, so autofill sees (d, d) to (2d, 2d).
        int d = (int) (10 * AccessibilityHost.density());
        // Autofill hears of the field before input restarts and the keyboard shows.
        assertEquals(Arrays.asList("entered " + new Rect(d, d, 2 * d, 2 * d).toShortString(), "restart", "show"), calls);
        assertTrue(group.getInputView().isFocused());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, group.getInputView().getImportantForAutofill());
        // The same field: a new keyboard request shows it again, a moved selection is reported.
        calls.clear();
        s.keyboardRequest = 1;
        s.selectionStart = 1;
        edit(s);
        // A changed keyboard request shows the keyboard again without a restart, and the moved
        // selection goes out as 1 to 2.
        assertEquals(Arrays.asList("show", "selection 1 2"), calls);
        // An autofilled value replaces the field's text.
        SparseArray<AutofillValue> values = new SparseArray<>();
        // The value is keyed by the group's virtual id.
        values.put(group.getVirtualId(), AutofillValue.forText("secret"));
        group.getInputView().autofill(values);
        // Tag 50 is a text commit: replaceAll is true, then field 9, then the filled text.
        BinaryMessageWriter fill = last(50);
        assertTrue(fill.readBoolean());
        assertEquals(9, fill.readLong());
        assertEquals("secret", fill.readString());
        // Leaving an obscured field with text commits the form.
        calls.clear();
        s.active = false;
        edit(s);
        // Autofill exits and commits, the keyboard hides and input restarts; after that no input
        // connection is made.
        assertEquals(Arrays.asList("exited", "commit", "hide", "restart"), calls);
        assertNull(group.getInputView().onCreateInputConnection(new EditorInfo()));
    }

    // Each op 74 field type maps to the EditorInfo input type and action that the input connection
    // reports.
    @Test
    public void editorInfoInputTypesAndAction() {
        AccessibilityHost group = createGroup(5, 0);
        // Rows give the type, multiline, obscure, capitalization, autocorrect and the expected
        // InputType bits. Number is 2 and phone is 3; obscured decimal is 2|16 and obscured phone
        // is text 1|128. Email is 1|32 and url 1|16, with autocorrect on adding 32768. Multiline
        // adds 0x20000, 16384 is sentence caps, 8192 word caps and 524288 no suggestions.
        Object[][] cases = {
            {"number", false, false, "", "", 2},
            {"phone", false, false, "", "", 3},
            {"decimal", false, true, "", "", 18},
            {"phone", false, true, "", "", 129},
            {"email", false, false, "", "", 33},
            {"url", false, false, "", "on", 17 | 32768},
            {"", true, false, "", "", 1 | 0x20000 | 16384 | 32768},
            {"search", false, false, "words", "off", 1 | 8192 | 524288},
        };
        for (Object[] c : cases) {
            EditorSelection s = field("", 0, 0);
            s.inputType = (String) c[0]; s.multiline = (Boolean) c[1]; s.obscureText = (Boolean) c[2];
            s.capitalization = (String) c[3]; s.autocorrect = (String) c[4]; s.inputAction = "send";
            edit(s);
            EditorInfo info = new EditorInfo();
            assertNotNull(group.getInputView().onCreateInputConnection(info));
            assertEquals(c[0] + " " + c[2], c[5], info.inputType);
            // In every row here, "send" maps to IME_ACTION_SEND, and full-screen editing is turned
            // off.
            assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEND, info.imeOptions);
        }
    }

    // Checks the input connection's edits and reads: each edit sends a message and applies the
    // state the native side answers, and reads outside the cached text window ask the native side.
    @Test
    public void editorStateAndInputConnection() {
        AccessibilityHost group = createGroup(5, 0);
        EditorSelection s = field("a", 1, 1);
        s.inputAction = "done";
        edit(s);
        assertTrue(group.selection.active);
        assertEquals(9, group.selection.fieldId);

        EditorInfo info = new EditorInfo();
        InputConnection ic = group.getInputView().onCreateInputConnection(info);
        assertNotNull(ic);
        // Plain text with sentence caps and autocorrect, as in the empty row of the previous test.
        assertEquals(1 | 16384 | 32768, info.inputType);
        assertEquals(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE, info.imeOptions);
        assertEquals("a", ic.getTextBeforeCursor(5, 0).toString());

        String emoji = "\uD83D\uDE00";
        // The tag-50 answer is "a" plus the emoji: 3 UTF-16 units, cursor at 3.
        NativeStandIn.reply(50, state("a" + emoji, 0, 3, 3, 3));
        ic.commitText(emoji, 1);
        BinaryMessageWriter commit = last(50);
        assertFalse(commit.readBoolean());
        commit.readLong();
        // With cursor position 1, only the commit goes out, with replaceAll false.
        assertEquals(emoji, commit.readString());
        assertEquals(3, group.selection.selectionStart);
        assertEquals("a" + emoji, group.selection.text);
        // Other cursor positions move the cursor after the commit: 0 puts it before the text.
        ic.commitText("b", 0);
        BinaryMessageWriter cursor = last(54);
        // The answered cursor is 3 and "b" is one unit long, so the cursor moves to 3 - 1 = 2.
        assertEquals(2, cursor.readLong());
        assertEquals(2, cursor.readLong());

        ic.deleteSurroundingText(2, 1);
        BinaryMessageWriter delete = last(53);
        assertEquals(2, delete.readLong());
        // Tag 53 carries the before and after lengths as given.
        assertEquals(1, delete.readLong());
        // One code point before the cursor is the two units of the emoji.
        ic.deleteSurroundingTextInCodePoints(1, 5);
        delete = last(53);
        assertEquals(2, delete.readLong());
        // Five code points after the cursor send 0, since the cursor at 3 is at the end of the
        // text.
        assertEquals(0, delete.readLong());
        ic.setComposingText("xy", 1);
        BinaryMessageWriter compose = last(51);
        assertFalse(compose.readBoolean());
        compose.readLong();
        compose.readLong();
        assertEquals("xy", compose.readString());
        // The cursor start is relative to the text: position 1 puts it after "xy", at 2.
        assertEquals(2, compose.readLong());
        // The reversed, oversized region 9..0 is sent ordered and clamped, 0 to 3, with hasRange
        // true, the covered text and the cursor at 3.
        ic.setComposingRegion(9, 0);
        compose = last(51);
        assertTrue(compose.readBoolean());
        assertEquals(0, compose.readLong());
        assertEquals(3, compose.readLong());
        assertEquals("a" + emoji, compose.readString());
        assertEquals(3, compose.readLong());
        ic.setComposingRegion(5, 5);
        // Between them, these two calls leave two tag-52 messages.
        ic.finishComposingText();
        assertEquals(2, NativeStandIn.withTag(52).size());
        ic.setSelection(1, 0);
        BinaryMessageWriter select = last(54);
        assertEquals(1, select.readLong());
        // The selection goes out in the order given, 1 then 0.
        assertEquals(0, select.readLong());

        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // IME_ACTION_DONE is sent as the named action newline.
        assertEquals("newline", last(55).readString());
        ic.performContextMenuAction(android.R.id.selectAll);
        assertEquals("selectAll", last(55).readString());
        // An unmapped context action such as undo returns false.
        assertFalse(ic.performContextMenuAction(android.R.id.undo));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("deleteBackward", last(55).readString());
        int actions = NativeStandIn.withTag(55).size();
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        // Key-up events send nothing.
        assertEquals(actions, NativeStandIn.withTag(55).size());
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        BinaryMessageWriter typed = last(50);
        typed.readBoolean();
        typed.readLong();
        // A printable key press is committed as its character through tag 50.
        assertEquals("a", typed.readString());

        // Reads inside the cached window come from it; the rest is asked of the native side.
        assertNull(ic.getSelectedText(0));
        assertEquals("", ic.getTextAfterCursor(5, 0).toString());
        NativeStandIn.reply(53, state("klm", 10, 20, 11, 12));
        // Even a zero-length delete applies the tag-53 answer, which moves the cached window to
        // base 10 with text klm and selection 11 to 12.
        ic.deleteSurroundingText(0, 0);
        // Selection 11..12 minus base 10 picks index 1 of klm, which is l.
        assertEquals("l", ic.getSelectedText(0).toString());
        assertEquals(1, ic.getExtractedText(null, 0).selectionStart);
        // startOffset is the window's base, and selectionStart is relative to it: 11 - 10 = 1.
        assertEquals(10, ic.getExtractedText(null, 0).startOffset);
        BinaryMessageWriter text = new BinaryMessageWriter();
        text.writeString("ghijk");
        text.writeLong(0);
        text.writeLong(0);
        NativeStandIn.reply(57, text.toByteArray());
        // Five units before cursor 11 reach back to 6, before the window starts at 10, so tag 57
        // asks the native side for 6 to 11.
        assertEquals("ghijk", ic.getTextBeforeCursor(5, 0).toString());
        BinaryMessageWriter range = last(57);
        assertEquals(6, range.readLong());
        assertEquals(11, range.readLong());
    }

    // A node record: id, a 0, type, label, value and tooltip, a rect in dp (left 10, top 20, width
    // 30, height 40), action bits, flag bits and a final 0.
    private static void node(BinaryMessageWriter w, long id, long type, String label, String value, String tip, long actions, long flags) {
        w.writeLong(id); w.writeLong(0); w.writeLong(type);
        w.writeString(label); w.writeString(value); w.writeString(tip);
        for (double v : new double[] {10, 20, 30, 40}) w.writeDouble(v);
        w.writeLong(actions); w.writeLong(flags); w.writeLong(0);
    }

    // Accessibility nodes come from one tag-61 answer and become node infos with roles, states and
    // screen bounds. Focus is tracked in the group, and click and scroll go to the native side
    // with tag 62.
    @Test
    public void accessibilityNodesFetchedOnceAndClickSent() {
        AccessibilityHost group = showGroup();
        AccessibilityManager am = (AccessibilityManager) HostBridge.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(am).setEnabled(true);
        BinaryMessageWriter nodes = new BinaryMessageWriter();
        node(nodes, 3, 2, "OK", "", "", 1, 0);
        node(nodes, 4, 9, "Name", "", "", 0, 128);
        node(nodes, 7, 4, "Agree", "on", "tip", 4 | 8, 2 | 4 | 16);
        node(nodes, 8, 43, "Title", "", "", 0, 0);
        node(nodes, 9, 0, "", "", "", 0, 0);
        node(nodes, 0, 0, "", "", "", 0, 0);
        NativeStandIn.reply(61, nodes.toByteArray());
        NodeInfoProvider provider = (NodeInfoProvider) group.getInputView().getAccessibilityNodeProvider();
        AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo(3);
        // Type 2 with action bit 1 is a clickable, enabled button with no check state.
        assertEquals("android.widget.Button", info.getClassName());
        assertEquals("OK", info.getText().toString());
        assertTrue(info.isClickable() && info.isEnabled() && !info.isCheckable());
        double d = AccessibilityHost.density();
        int[] at = new int[2];
        group.getInputView().getLocationOnScreen(at);
        // The dp rect in pixels, shifted by the input view's place on screen.
        Rect bounds = new Rect((int) (10 * d), (int) (20 * d), (int) (40 * d), (int) (60 * d));
        bounds.offset(at[0], at[1]);
        Rect actual = new Rect();
        info.getBoundsInScreen(actual);
        assertEquals(bounds, actual);
        info = provider.createAccessibilityNodeInfo(4);
        // Type 9 with flag 128 is an editable password field whose label is shown as hint text,
        // not as text.
        assertTrue(info.isEditable() && info.isPassword() && info.isShowingHintText());
        assertEquals("Name", info.getHintText().toString());
        assertNull(info.getText());
        info = provider.createAccessibilityNodeInfo(7);
        assertEquals("android.widget.CheckBox", info.getClassName());
        // Actions 4|8 and flags 2|4|16 give a checkable, checked, selected checkbox that is
        // disabled, with scroll forward and backward.
        assertTrue(info.isCheckable() && info.isChecked() && info.isSelected() && !info.isEnabled());
        assertEquals("on", info.getStateDescription().toString());
        assertEquals("tip", info.getTooltipText().toString());
        assertTrue(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD));
        assertTrue(info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD));
        assertTrue(provider.createAccessibilityNodeInfo(8).isHeading());
        // A type-0 node gives no info.
        assertNull(provider.createAccessibilityNodeInfo(9));
        // The view's own node (-1) has four children out of the six records sent.
        assertEquals(4, provider.createAccessibilityNodeInfo(-1).getChildCount());
        // Every node came from the one tag-61 answer.
        assertEquals(1, NativeStandIn.withTag(61).size());

        // Focus is tracked here, and each move is announced as an event.
        List<AccessibilityEvent> events = shadowOf(am).getSentAccessibilityEvents();
        int sent = events.size();
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(3, group.focusedId);
        assertTrue(provider.createAccessibilityNodeInfo(3).isAccessibilityFocused());
        assertTrue(provider.performAction(4, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null));
        // Clearing focus from node 3 after node 4 took it leaves 4 focused.
        assertEquals(4, group.focusedId);
        assertTrue(provider.performAction(4, AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null));
        assertEquals(-1, group.focusedId);
        events = shadowOf(am).getSentAccessibilityEvents();
        // Four events in all, starting with a focus and then a clear.
        assertEquals(4, events.size() - sent);
        assertEquals(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED, events.get(sent).getEventType());
        assertEquals(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED, events.get(sent + 1).getEventType());

        // Click and scroll go to the native side, whose answer decides.
        BinaryMessageWriter yes = new BinaryMessageWriter();
        yes.writeBoolean(true);
        NativeStandIn.reply(62, yes.toByteArray());
        // The click is sent as press for node 3, and the true answer makes it succeed.
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_CLICK, null));
        BinaryMessageWriter click = last(62);
        assertEquals(3, click.readLong());
        assertEquals("press", click.readString());
        // Scroll backward is sent as decrement, and the action returns false here.
        assertFalse(provider.performAction(7, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, null));
        BinaryMessageWriter scroll = last(62);
        assertEquals(7, scroll.readLong());
        assertEquals("decrement", scroll.readString());
        // A long click is not handled.
        assertFalse(provider.performAction(7, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));

        // Call 76 drops the cached nodes and tells accessibility the content changed; 77 announces.
        Host.call(op(76, 5, 0).toByteArray());
        assertNull(group.nodes);
        events = shadowOf(am).getSentAccessibilityEvents();
        assertEquals(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, events.get(events.size() - 1).getEventType());
        BinaryMessageWriter w = op(77);
        w.writeString("Saved");
        Host.call(w.toByteArray());
        events = shadowOf(am).getSentAccessibilityEvents();
        assertEquals(AccessibilityEvent.TYPE_ANNOUNCEMENT, events.get(events.size() - 1).getEventType());
        assertEquals("[Saved]", events.get(events.size() - 1).getText().toString());
    }

    // Op 75 sets the pointer icon by name, 80 tells whether the group handles back itself, 81
    // places the magnifier and 73 restarts input.
    @Test
    public void pointerBackMagnifierAndResetCalls() {
        AccessibilityHost group = showGroup();
        Context context = group.getInputView().getContext();
        BinaryMessageWriter w = op(75, 5);
        w.writeString("pointer");
        Host.call(w.toByteArray());
        // "pointer" maps to the hand icon, and an unknown name falls back to the arrow.
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_HAND), group.getInputView().getPointerIcon());
        w = op(75, 5);
        w.writeString("unknown");
        Host.call(w.toByteArray());
        assertEquals(PointerIcon.getSystemIcon(context, PointerIcon.TYPE_ARROW), group.getInputView().getPointerIcon());

        // Call 80: the group handles back itself, so the back callback turns on (and off again).
        w = op(80, 5);
        w.writeBoolean(true);
        Host.call(w.toByteArray());
        assertTrue(group.getCanNavigateBack());
        assertTrue(HostBridge.INSTANCE.getBackCallback().isEnabled());
        w = op(80, 5);
        w.writeBoolean(false);
        Host.call(w.toByteArray());
        assertFalse(HostBridge.INSTANCE.getBackCallback().isEnabled());

        w = op(81, 5);
        w.writeDouble(10);
        w.writeDouble(20);
        Host.call(w.toByteArray());
        // Op 81 moves the magnifier to the point (10, 20).
        assertNotNull(group.getMagnifier().getPosition());
        Host.call(op(73, 5).toByteArray());
        // Op 73 makes exactly one input restart and no other recorded call.
        assertEquals(Collections.singletonList("restart"), calls);
    }

    // A web page placed in group 5 passes its mouse scrolls to the group, with the point moved
    // into the editor's coordinates.
    @Test
    public void scrollOnAPaneReachesTheEditor() {
        AccessibilityHost group = showGroup();
        createView(6, 5, false);
        places(6);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        WebViewHost page = HostBridge.INSTANCE.getWebPage(6);
        // The pane's editor is the group it was placed in.
        assertEquals(group, page.editor);
        int[] pane = new int[2];
        int[] editor = new int[2];
        page.webView.getLocationInWindow(pane);
        group.getInputView().getLocationInWindow(editor);
        assertTrue(pane[0] > editor[0] && pane[1] > editor[1]);
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = 20;
        c.y = 40;
        c.setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {p},
                new MotionEvent.PointerCoords[] {c}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        // A mouse scroll of -1 on the vertical axis at (20, 40) on the pane is handled and sent
        // with tag 56.
        assertTrue(page.webView.dispatchGenericMotionEvent(scroll));
        // The point is moved by the pane's place in the editor, then sent in dp.
        BinaryMessageWriter sent = last(56);
        double d = AccessibilityHost.density();
        assertEquals((20 + pane[0] - editor[0]) / d, sent.readDouble(), 1e-6);
        assertEquals((40 + pane[1] - editor[1]) / d, sent.readDouble(), 1e-6);
        // The scroll amounts, horizontal 0 and vertical -1, are sent without scaling.
        assertEquals(0, sent.readDouble(), 0);
        assertEquals(-1, sent.readDouble(), 0);
    }

    /** Host call 78: the floating menu at (1, 2) with these entries. */
    private static void openMenu(String... items) {
        BinaryMessageWriter w = op(78, 5);
        w.writeDouble(1);
        w.writeDouble(2);
        w.writeStrings(Arrays.asList(items));
        Host.call(w.toByteArray());
    }

    // Op 78 opens a floating menu at a point with the given entries, and a click is sent as an
    // edit.
    @Test
    public void floatingMenuInGivenOrderSendsTheClick() {
        AccessibilityHost group = showGroup();
        openMenu("paste", "share", "copy");
        Menu menu = group.actionMode.getMenu();
        // Only two of paste, share and copy appear; their ids are positions 0 and 2 in the given
        // list, so share is left out.
        assertEquals(2, menu.size());
        assertEquals(0, menu.getItem(0).getItemId());
        assertEquals(2, menu.getItem(1).getItemId());
        // A click is sent as an edit, the state answered is applied and the menu closes.
        NativeStandIn.reply(55, state("x", 0, 1, 1, 1));
        // Clicking id 2 sends copy as a tag-55 action.
        assertTrue(menu.performIdentifierAction(2, 0));
        assertEquals("copy", last(55).readString());
        assertEquals("x", group.selection.text);
        assertNull(group.actionMode);
        // Call 79 closes an open menu.
        openMenu("cut");
        assertNotNull(group.actionMode);
        Host.call(op(79, 5).toByteArray());
        assertNull(group.actionMode);
    }
}
