package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import dev.mygo.Host;
import dev.mygo.MyGoActivity;
import dev.mygo.NativeStandIn;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 6: stacks, tabs, bottom sheets and back, driven through Host.call as the native side does. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private MyGoActivity activity;

    @Before
    public void setUp() {
        NativeStandIn.reset();
        HostBridge.viewsById.clear();
        PageStackManager.stacks.clear();
        PageStackManager.stackIds.clear();
        PageStackManager.openSheets.clear();
        PageStackManager.sheetsById.clear();
        PageStackManager.sheetsByStack.clear();
        PageStackManager.pageStates.clear();
        PageStackManager.pageMenus.clear();
        activity = Robolectric.buildActivity(MyGoActivity.class).setup().get();
        HostBridge.root.removeAllViews();
        NativeStandIn.messages.clear();
    }

    private static BinaryMessageWriter op(long opcode, long... longs) {
        BinaryMessageWriter w = new BinaryMessageWriter();
        w.writeOpcode(opcode);
        for (long v : longs) w.writeLong(v);
        return w;
    }

    private static void call(BinaryMessageWriter w) {
        Host.call(w.toByteArray());
    }

    /** Host call 7: a page group under the id. */
    private static PopupLayoutTracker page(long id) {
        BinaryMessageWriter w = op(7, id);
        w.writeBoolean(true);
        w.writeString("");
        w.writeString("");
        w.writeBoolean(false);
        w.writeLong(0);
        w.writeLong(0);
        w.writeStrings(Collections.emptyList());
        call(w);
        return HostBridge.viewsById.get(id);
    }

    /** Host call 22: push page `pushed` with a title onto the stack of `from`. */
    private static void push(long from, long pushed, String title) {
        BinaryMessageWriter w = op(22, from, pushed);
        w.writeString(title);
        w.writeBoolean(false);
        w.writeBoolean(false);
        call(w);
    }

    /** Ids carried by the remove messages (tag 22) so far. */
    private static List<Long> removed() {
        List<Long> ids = new ArrayList<>();
        for (NativeStandIn.Message m : NativeStandIn.withTag(22)) ids.add(m.fields().readLong());
        return ids;
    }

    /** Host call 91: a bottom sheet for the page with the given snap points. */
    private static ValueSeries openSheet(long id, double... snaps) {
        BinaryMessageWriter w = op(91, 0, id);
        w.writeVarint(snaps.length);
        for (double s : snaps) w.writeDouble(s);
        w.writeBoolean(false);
        w.writeBoolean(false);
        w.writeDouble(16);
        w.writeDouble(0);
        w.writeBoolean(false);
        call(w);
        ShadowLooper.idleMainLooper();
        return PageStackManager.sheetsById.get(id);
    }

    @Test
    public void stackOpenPushPopDismiss() {
        page(1);
        page(2);
        page(3);
        call(op(10, 1));
        PageStack stack = PageStackManager.stacks.get(1L);
        assertSame(stack, HostBridge.root.getChildAt(0));
        call(op(10, 3));
        call(op(10, 1)); // opening again brings the stack to the front
        assertSame(stack, HostBridge.root.getChildAt(HostBridge.root.getChildCount() - 1));

        push(1, 2, "Two");
        assertEquals(2, stack.getPages().size());
        SheetHolder top = stack.getPages().get(1);
        assertEquals("Two", top.toolbar.getTitle().toString());
        assertNotNull(top.toolbar.getNavigationIcon());
        call(op(23, 2, 0));
        assertEquals(1, stack.getPages().size());
        assertEquals(Collections.singletonList(2L), removed());

        push(1, 2, "Two");
        call(op(11, 2)); // dismissing a page above the root pops it
        assertEquals(List.of(2L, 2L), removed());
        call(op(11, 1)); // dismissing the root page removes the stack
        assertEquals(-1, HostBridge.root.indexOfChild(stack));
    }

    @Test
    public void tabsCreateSelectBadge() {
        call(op(16, 5));
        for (long id = 1; id <= 2; id++) {
            page(id);
            BinaryMessageWriter w = op(17, 5, id);
            w.writeString("T" + id);
            w.writeString("");
            w.writeBytes(new byte[0]);
            call(w);
        }
        call(op(18, 5));
        StackTabs tabs = PageStackManager.stackIds.get(5L);
        assertSame(tabs, HostBridge.root.getChildAt(0));
        assertEquals(2, tabs.getBar().getMenu().size());
        call(op(19, 5, 1));
        assertEquals(View.GONE, tabs.getStacks().get(0).getVisibility());
        assertEquals(View.VISIBLE, tabs.getStacks().get(1).getVisibility());
        assertEquals(1, tabs.getBar().getSelectedItemId());

        BinaryMessageWriter badge = op(20, 5, 0);
        badge.writeString("3");
        call(badge);
        assertEquals(3, tabs.getBar().getBadge(0).getNumber());
        badge = op(20, 5, 0);
        badge.writeString("");
        call(badge);
        assertNull(tabs.getBar().getBadge(0));
    }

    @Test
    public void sheetKeepsThreeSnapPointsAndReportsUserDismissal() {
        page(7);
        ValueSeries sheet = openSheet(7, 0.9, 0.3, 0.5, 0.6);
        assertNotNull(sheet.owner);
        assertTrue(sheet.owner.isShowing());
        BottomSheetBehavior<?> behavior = sheet.owner.getBehavior();
        assertFalse(behavior.isFitToContents());
        // Kept 0.3, 0.6 and 0.9: collapsed, half-expanded and expanded; 0.5 goes to the nearest.
        assertEquals(List.of(3, 4, 6, 6), List.of(sheet.indices[0], sheet.indices[1], sheet.indices[2], sheet.indices[3]));

        sheet.owner.cancel(); // as a swipe down or an outside touch does
        ShadowLooper.idleMainLooper();
        List<NativeStandIn.Message> closes = NativeStandIn.withTag(63);
        assertEquals(1, closes.size());
        assertEquals(7, closes.get(0).fields().readLong());
        assertTrue(PageStackManager.openSheets.isEmpty());
    }

    @Test
    public void backPopsThenClosesSheet() {
        page(1);
        page(2);
        call(op(10, 1));
        push(1, 2, "Two");
        assertTrue(HostBridge.INSTANCE.getBackCallback().isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(1, PageStackManager.stacks.get(1L).getPages().size());
        assertEquals(Collections.singletonList(2L), removed());
        assertFalse(HostBridge.INSTANCE.getBackCallback().isEnabled());

        page(8);
        ValueSeries sheet = openSheet(8, 0.5);
        sheet.owner.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(PageStackManager.sheetsById.containsKey(8L));
        assertEquals(1, NativeStandIn.withTag(63).size());
    }
}
