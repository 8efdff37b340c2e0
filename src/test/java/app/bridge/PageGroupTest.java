package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.MutableContextWrapper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import dev.mygo.Host;
import dev.mygo.NativeStandIn;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page groups driven through Host.call, the input method and accessibility, as issue 8 lists. */
@RunWith(RobolectricTestRunner.class)
public class PageGroupTest {
    @Before
    public void setUp() {
        NativeStandIn.reset();
        Application app = RuntimeEnvironment.getApplication();
        HostBridge.app = app;
        HostBridge.context = new MutableContextWrapper(app);
        HostBridge.root = new FrameLayout(HostBridge.context);
        HostBridge.activity = null;
    }

    private static BinaryMessageWriter op(long opcode) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeOpcode(opcode);
        return w;
    }

    /** Host call 7: a page group (or a child group under parent). */
    private static AccessibilityHost createGroup(long id, long parent) {
        BinaryMessageWriter w = op(7);
        w.writeLong(id);
        w.writeBoolean(true);
        w.writeString("");
        w.writeString("");
        w.writeBoolean(false);
        w.writeLong(0);
        w.writeLong(parent);
        w.writeStrings(Collections.emptyList());
        Host.call(w.toByteArray());
        return HostBridge.INSTANCE.getPageGroup(id);
    }

    /** The text state a native reply carries: text, base offset, length, selection, composing, caret. */
    private static byte[] state(String text, long selStart, long selEnd) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeString(text);
        w.writeLong(0);
        w.writeLong(text.length());
        w.writeLong(selStart);
        w.writeLong(selEnd);
        w.writeLong(-1);
        w.writeLong(-1);
        for (int i = 0; i < 4; i++) w.writeDouble(0);
        return w.toByteArray();
    }

    @Test
    public void placesChildrenReportsSurfaceAndReleasesWindow() {
        AccessibilityHost group = createGroup(5, 0);
        AccessibilityHost child = createGroup(6, 5);
        assertEquals(1, group.getOverlays().size());
        assertEquals(group, child.editor);
        double density = AccessibilityHost.density();
        BinaryMessageWriter places = new BinaryMessageWriter();
        places.writeLong(6);
        for (double v : new double[] {10, 20, 30, 40, 5, 5, 100, 100}) places.writeDouble(v);
        places.writeLong(0);
        BinaryMessageWriter w = op(9);
        w.writeLong(5);
        w.writeBytes(places.toByteArray());
        Host.call(w.toByteArray());
        OverlayVisibility placed = group.getOverlays().get(0);
        assertEquals(Boolean.TRUE, placed.visible);
        assertEquals((int) (5 * density), ((FrameLayout.LayoutParams) placed.container.getLayoutParams()).leftMargin);
        // A place list without the child hides it.
        w = op(9);
        w.writeLong(5);
        w.writeBytes(new byte[0]);
        Host.call(w.toByteArray());
        assertEquals(Boolean.FALSE, placed.visible);

        group.sendRefreshRate(true);
        BinaryMessageWriter surface = NativeStandIn.withTag(45).get(0).fields();
        assertEquals(5, surface.readLong());
        group.setNativeHandle(77);
        group.release();
        assertEquals(5, NativeStandIn.withTag(46).get(0).fields().readLong());
        assertEquals(Collections.singletonList(77L), NativeStandIn.releasedWindows);
    }

    @Test
    public void editorStateAndInputConnection() {
        AccessibilityHost group = createGroup(5, 0);
        BinaryMessageWriter w = op(74);
        w.writeLong(5);
        w.writeBoolean(true); w.writeLong(1); w.writeLong(9);
        for (int i = 0; i < 4; i++) w.writeDouble(10);
        w.writeBoolean(false); w.writeBoolean(false); w.writeBoolean(false);
        for (String s : new String[] {"", "done", "", "", "", "ab"}) w.writeString(s);
        w.writeLong(0); w.writeLong(2); w.writeLong(2); w.writeLong(2); w.writeLong(-1); w.writeLong(-1);
        Host.call(w.toByteArray());
        assertTrue(group.selection.active);
        assertEquals(9, group.selection.fieldId);

        EditorInfo info = new EditorInfo();
        InputConnection ic = group.getInputView().onCreateInputConnection(info);
        assertNotNull(ic);
        assertEquals(1 | 16384 | 32768, info.inputType);
        assertEquals("ab", ic.getTextBeforeCursor(5, 0).toString());

        NativeStandIn.reply(50, state("abc", 3, 3));
        ic.commitText("c", 1);
        BinaryMessageWriter commit = NativeStandIn.withTag(50).get(0).fields();
        assertEquals(5, commit.readLong());
        assertFalse(commit.readBoolean());
        commit.readLong();
        assertEquals("c", commit.readString());
        assertEquals(3, group.selection.selectionStart);
        assertEquals("abc", group.selection.text);

        ic.performContextMenuAction(android.R.id.selectAll);
        BinaryMessageWriter action = NativeStandIn.withTag(55).get(0).fields();
        assertEquals(5, action.readLong());
        assertEquals("selectAll", action.readString());
    }

    @Test
    public void accessibilityNodesFetchedOnceAndClickSent() {
        AccessibilityHost group = createGroup(5, 0);
        BinaryMessageWriter nodes = new BinaryMessageWriter();
        for (long id : new long[] {3, 0}) {
            nodes.writeLong(id); nodes.writeLong(0); nodes.writeLong(id == 3 ? 2 : 0);
            nodes.writeString(id == 3 ? "OK" : ""); nodes.writeString(""); nodes.writeString("");
            for (int i = 0; i < 4; i++) nodes.writeDouble(10);
            nodes.writeLong(1); nodes.writeLong(0); nodes.writeLong(0);
        }
        NativeStandIn.reply(61, nodes.toByteArray());
        NodeInfoProvider provider = new NodeInfoProvider(group);
        AccessibilityNodeInfo info = provider.createAccessibilityNodeInfo(3);
        assertEquals("android.widget.Button", info.getClassName());
        assertEquals("OK", info.getText().toString());
        assertTrue(info.isClickable());
        provider.createAccessibilityNodeInfo(-1);
        assertEquals(1, NativeStandIn.withTag(61).size());

        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(3, group.focusedId);
        BinaryMessageWriter yes = new BinaryMessageWriter();
        yes.writeBoolean(true);
        NativeStandIn.reply(62, yes.toByteArray());
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_CLICK, null));
        BinaryMessageWriter click = NativeStandIn.withTag(62).get(0).fields();
        assertEquals(5, click.readLong());
        assertEquals(3, click.readLong());
        assertEquals("press", click.readString());

        // Call 76 drops the cached nodes, so they are fetched again.
        BinaryMessageWriter w = op(76);
        w.writeLong(5);
        w.writeLong(0);
        Host.call(w.toByteArray());
        assertEquals(null, group.nodes);
    }

    @Test
    public void backAndMagnifierCalls() {
        AccessibilityHost group = createGroup(5, 0);
        BinaryMessageWriter w = op(80);
        w.writeLong(5);
        w.writeBoolean(true);
        Host.call(w.toByteArray());
        assertTrue(group.getCanNavigateBack());
        w = op(82);
        w.writeLong(5);
        Host.call(w.toByteArray());
        w = op(73);
        w.writeLong(5);
        Host.call(w.toByteArray());
    }

    /** The least ActionMode: it only records that it was finished. */
    private static final class FakeMode extends android.view.ActionMode {
        boolean finished;
        @Override public void setTitle(CharSequence title) {}
        @Override public void setTitle(int resId) {}
        @Override public void setSubtitle(CharSequence subtitle) {}
        @Override public void setSubtitle(int resId) {}
        @Override public void setCustomView(android.view.View view) {}
        @Override public void invalidate() {}
        @Override public void finish() { finished = true; }
        @Override public android.view.Menu getMenu() { return null; }
        @Override public CharSequence getTitle() { return null; }
        @Override public CharSequence getSubtitle() { return null; }
        @Override public android.view.View getCustomView() { return null; }
        @Override public android.view.MenuInflater getMenuInflater() { return null; }
    }

    @Test
    public void floatingMenuInGivenOrderSendsTheClick() {
        AccessibilityHost group = createGroup(5, 0);
        androidx.emoji2.text.n_2 model = new androidx.emoji2.text.n_2(14, false);
        model.b = java.util.Arrays.asList("paste", "share", "copy");
        TextActionModeCallback callback = new TextActionModeCallback(model, group, new android.graphics.Rect(1, 2, 3, 4));
        androidx.appcompat.view.menu.MenuBuilder menu = new androidx.appcompat.view.menu.MenuBuilder(HostBridge.context);
        FakeMode mode = new FakeMode();
        group.actionMode = mode;
        callback.onCreateActionMode(mode, menu);
        assertEquals(2, menu.size());
        assertEquals(0, menu.getItem(0).getItemId());
        assertEquals(2, menu.getItem(1).getItemId());
        callback.onActionItemClicked(mode, menu.getItem(1));
        assertTrue(mode.finished);
        BinaryMessageWriter action = NativeStandIn.withTag(55).get(0).fields();
        assertEquals(5, action.readLong());
        assertEquals("copy", action.readString());
        callback.onDestroyActionMode(mode);
        assertEquals(null, group.actionMode);
    }
}
