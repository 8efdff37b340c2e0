/*
 * Drives page stacks, tab hosts, bottom sheets and back handling by sending Host.call the same
 * byte messages the native side sends. Each message is built with op: an opcode, then longs, then
 * the fields that opcode reads. The tests then check the resulting views through the HostBridge
 * and PageStackManager maps, and the messages sent back through NativeStandIn.withTag. Those
 * recorded messages build up over a test, so the helpers removed and metrics read every message
 * with their tag, not just the latest.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.shape.MaterialShapeDrawable;
import dev.mygo.Host;
import dev.mygo.MyGoActivity;
import dev.mygo.NativeStandIn;
import dev.mygo.StartedHostTest;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Stacks, tabs, bottom sheets and back, driven through Host.call as the native side does. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends StartedHostTest {
    /**
     * Starts a host call message with the opcode and then each long in the order given; callers
     * append the remaining fields in the layout that opcode expects.
     */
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
        return view(id, true);
    }

    /** Host call 7: a page group, or a web page, under the id. */
    private static PopupLayoutTracker view(long id, boolean group) {
        // The positional arguments of host call 7 as these tests use them: the id, whether it is a
        // page group, two empty strings, a flag left false, a colour of 0, a parent of 0 and an
        // empty list.
        NativeStandIn.call(7, id, group, "", "", false, 0, 0, Collections.emptyList());
        return HostBridge.viewsById.get(id);
    }

    /** Host call 17: page `id` (made here) as a tab of host `host`. */
    private static void addTab(long host, long id, String title) {
        page(id);
        // After the host and page ids come the tab title, an empty string and empty image bytes.
        BinaryMessageWriter w = op(17, host, id);
        w.writeString(title);
        w.writeString("");
        w.writeBytes(new byte[0]);
        call(w);
    }

    /** Host call 22: push page `pushed` with a title onto the stack of `from`. */
    private static void push(long from, long pushed, String title) {
        BinaryMessageWriter w = op(22, from, pushed);
        w.writeString(title);
        // Both flags after the title stay false here; tabRetitleHiddenBarBadgeTextAndHostRemoval
        // sets the second one to hide the tab bar.
        w.writeBoolean(false);
        w.writeBoolean(false);
        call(w);
    }

    /** Ids carried by the remove messages (tag 22) so far. */
    private static List<Long> removed() {
        List<Long> ids = new ArrayList<>();
        // Reads only the first long of each tag-22 message, the removed page id, so a page removed
        // twice appears twice.
        for (NativeStandIn.Message m : NativeStandIn.withTag(22)) ids.add(m.fields().readLong());
        return ids;
    }

    /** Host call 91: a bottom sheet for the page with the given snap points. */
    private static ValueSeries openSheet(long id, double... snaps) {
        return openSheet(id, false, false, snaps);
    }

    private static ValueSeries openSheet(long id, boolean large, boolean noDrag, double... snaps) {
        // Opcode 91 takes a leading 0 and the page id, then a varint count of snaps followed by
        // the snaps, the large and noDrag flags, a radius of 16, a 0 and a false flag;
        // sheetHandleDetentAndNativeClose checks the 16 as a corner size.
        BinaryMessageWriter w = op(91, 0, id);
        w.writeVarint(snaps.length);
        for (double s : snaps) w.writeDouble(s);
        w.writeBoolean(large);
        w.writeBoolean(noDrag);
        w.writeDouble(16);
        w.writeDouble(0);
        w.writeBoolean(false);
        call(w);
        // Drains the main looper so that work posted while opening has run before the sheet is
        // looked up.
        ShadowLooper.idleMainLooper();
        return PageStackManager.sheetsById.get(id);
    }

    /** Host call 62: the page's toolbar menu, icons as base64 image bytes ("" for none). */
    private static void menu(long id, List<String> titles, List<String> icons) {
        BinaryMessageWriter w = op(62, id);
        // Three string lists in order: the titles, an empty list, then the icons.
        w.writeStrings(titles);
        w.writeStrings(Collections.emptyList());
        w.writeStrings(icons);
        call(w);
    }

    /** Host call 24: title tabs on the page's toolbar, with the flags that hide the tab bar. */
    private static void titleTabs(long id, List<String> titles, boolean... hide) {
        BinaryMessageWriter w = op(24, id);
        w.writeStrings(titles);
        w.writeStrings(Collections.emptyList());
        // The hide flags go as a varint count followed by one boolean each; a count of zero is
        // allowed, as titleTabsOwnTheToolbarUntilCleared uses it.
        w.writeVarint(hide.length);
        for (boolean h : hide) w.writeBoolean(h);
        // Unlike call, this asserts that the host returns a non-null answer for opcode 24.
        assertNotNull(Host.call(w.toByteArray()));
    }

    private static void withString(BinaryMessageWriter w, String s) {
        w.writeString(s);
        call(w);
    }

    private static int color(View v) {
        // Expects a plain ColorDrawable background; the colour tests compare its ARGB int.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** The last metrics (tag 10) sent for the page: width, height, density, then five insets, in dp. */
    private static double[] metrics(long id) {
        // Keeps overwriting found, so the result is the last tag-10 message for the page, or null
        // if none was sent.
        double[] found = null;
        for (NativeStandIn.Message m : NativeStandIn.withTag(10)) {
            BinaryMessageWriter r = m.fields();
            if (r.readLong() != id) continue;
            found = new double[8];
            // Eight doubles in all: width, height, density and then five insets, so index 3 is the
            // first inset, which the insets test matches to the top bar height.
            for (int i = 0; i < 8; i++) found[i] = r.readDouble();
        }
        return found;
    }

    /**
     * Op 10 opens a page as a stack on the root or brings an open one to the front; 22 pushes, 23
     * pops, 11 dismisses and 12 closes, and every page removed is reported with tag 22 in order.
     */
    @Test
    public void stackOpenPushPopDismiss() {
        page(1);
        page(2);
        page(3);
        call(op(10, 1));
        PageStack stack = PageStackManager.stacks.get(1L);
        // The first stack opened is the root's first child; the next check finds it last after it
        // is opened again.
        assertSame(stack, HostBridge.root.getChildAt(0));
        call(op(10, 3));
        call(op(10, 1)); // opening again brings the stack to the front
        assertSame(stack, HostBridge.root.getChildAt(HostBridge.root.getChildCount() - 1));

        push(1, 2, "Two");
        assertEquals(2, stack.getPages().size());
        SheetHolder top = stack.getPages().get(1);
        assertEquals("Two", top.toolbar.getTitle().toString());
        assertNotNull(top.toolbar.getNavigationIcon());
        // Op 23 for page 2 with a 0 pops it, leaving only the root page.
        call(op(23, 2, 0));
        assertEquals(1, stack.getPages().size());
        assertEquals(Collections.singletonList(2L), removed());

        push(1, 2, "Two");
        call(op(11, 2)); // dismissing a page above the root pops it
        // removed() reads all tag-22 messages from the start of the test, so each list also holds
        // the earlier ids.
        assertEquals(List.of(2L, 2L), removed());
        push(1, 2, "Two");
        call(op(11, 1)); // dismissing the root page removes the stack and tells of each page
        assertEquals(-1, HostBridge.root.indexOfChild(stack));
        // Dismissing root page 1 reports 1 and then the pushed page 2, after the two earlier
        // removals.
        assertEquals(List.of(2L, 2L, 1L, 2L), removed());
        page(4);
        push(3, 4, "Four");
        // With page 4 pushed above stack 3 there is a page to pop, so the back callback is on.
        assertTrue(HostBridge.INSTANCE.getBackCallback().isEnabled());
        call(op(12, 3)); // so does closing it, and back goes off with the stack
        assertEquals(List.of(2L, 2L, 1L, 2L, 3L, 4L), removed());
        assertFalse(HostBridge.INSTANCE.getBackCallback().isEnabled());
    }

    /**
     * Op 16 makes tab host 5, each addTab adds a tab, 18 shows the host, 19 selects a tab by index
     * and 20 sets that tab's badge from text; numeric text gives a number and empty text removes
     * the badge.
     */
    @Test
    public void tabsCreateSelectBadge() {
        call(op(16, 5));
        for (long id = 1; id <= 2; id++) addTab(5, id, "T" + id);
        call(op(18, 5));
        StackTabs tabs = PageStackManager.stackTabs.get(5L);
        assertSame(tabs, HostBridge.root.getChildAt(0));
        assertEquals(2, tabs.getBar().getMenu().size());
        call(op(19, 5, 1));
        // Selecting index 1 hides the other stack with GONE, and the bar's selected item id equals
        // the index.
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
        // Only the top container on the root stays visible; dismissing its root page shows the one below.
        page(9);
        call(op(10, 9));
        ShadowLooper.idleMainLooper();
        // A stack opened over the tab host hides it with INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, tabs.getVisibility());
        assertEquals(View.VISIBLE, PageStackManager.stacks.get(9L).getVisibility());
        call(op(11, 9));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    /**
     * Four snaps are given unsorted; the sheet keeps three, and indexToState maps each given index
     * to a BottomSheetBehavior state.
     */
    @Test
    public void sheetKeepsThreeSnapPointsAndReportsUserDismissal() {
        page(7);
        ValueSeries sheet = openSheet(7, 0.9, 0.3, 0.5, 0.6);
        assertNotNull(sheet.dialog);
        assertTrue(sheet.dialog.isShowing());
        BottomSheetBehavior<?> behavior = sheet.dialog.getBehavior();
        assertFalse(behavior.isFitToContents());
        // Kept 0.3, 0.6 and 0.9: collapsed, half-expanded and expanded; 0.5 goes to the nearest.
        assertEquals(List.of(3, 4, 6, 6), List.of(sheet.indexToState[0], sheet.indexToState[1], sheet.indexToState[2], sheet.indexToState[3]));

        sheet.dialog.cancel(); // as a swipe down or an outside touch does
        ShadowLooper.idleMainLooper();
        // A user cancel sends exactly one tag-63 message, and its first field is the page id; the
        // sheet also leaves openSheets.
        List<NativeStandIn.Message> closes = NativeStandIn.withTag(63);
        assertEquals(1, closes.size());
        assertEquals(7, closes.get(0).fields().readLong());
        assertTrue(PageStackManager.openSheets.isEmpty());
    }

    /**
     * The first back pops the pushed page, after which the callback is off. A back inside the
     * sheet's own dialog then closes the sheet and reports it once with tag 63.
     */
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
        sheet.dialog.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(PageStackManager.sheetsById.containsKey(8L));
        assertEquals(1, NativeStandIn.withTag(63).size());
    }

    /**
     * Page 1 is the only tab of host 5; op 15 sets its title, 13 its colour, 62 its menu and 24
     * its title tabs.
     */
    @Test
    public void pageTitleColourMenuAndTitleTabs() {
        call(op(16, 5));
        addTab(5, 1, "T1");
        call(op(18, 5));
        StackTabs tabs = PageStackManager.stackTabs.get(5L);
        SheetHolder holder = PageStackManager.stacks.get(1L).getPages().get(0);
        withString(op(15, 1), "Inbox");
        assertEquals("Inbox", holder.toolbar.getTitle().toString());

        call(op(13, 1, 0x11223344L)); // RGBA from the native side, ARGB on Android
        // 0x11223344 read as RGBA moves its last byte, 0x44, to the front as alpha, giving
        // 0x44112233; the tab bar takes the same colour.
        assertEquals(0x44112233, color(holder.toolbar));
        assertEquals(0x44112233, color(tabs.getBar()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Base64 flag 0 is Base64.DEFAULT; the second item's empty string gives it no icon.
        menu(1, List.of("Edit", "Share"), List.of(Base64.encodeToString(png.toByteArray(), 0), ""));
        Menu items = holder.toolbar.getMenu();
        assertEquals(2, items.size());
        assertNotNull(items.getItem(0).getIcon());
        assertNull(items.getItem(1).getIcon());
        // Item ids follow list positions, so id 1 is Share; the click goes out as tag 20 carrying
        // page 1 and item 1.
        assertTrue(items.performIdentifierAction(1, 0));
        BinaryMessageWriter click = NativeStandIn.withTag(20).get(0).fields();
        assertEquals(List.of(1L, 1L), List.of(click.readLong(), click.readLong()));

        titleTabs(1, List.of("Day", "Week"), false, true);
        // The toolbar title becomes the first title-tab label, Day.
        assertEquals("Day", holder.toolbar.getTitle().toString());
        assertEquals(View.GONE, tabs.getBar().getVisibility()); // a set flag hides the tab bar
    }

    /**
     * While title tabs are set they own the toolbar, and op 15 titles are ignored. Clearing the
     * tabs removes a toolbar that was made for them, and gives a toolbar that already existed its
     * old title back.
     */
    @Test
    public void titleTabsOwnTheToolbarUntilCleared() {
        page(1);
        page(2);
        call(op(10, 1));
        push(1, 2, "Two");
        SheetHolder root = PageStackManager.stacks.get(1L).getPages().get(0);
        SheetHolder top = PageStackManager.stacks.get(1L).getPages().get(1);
        titleTabs(1, List.of("A", "B")); // a root page without a toolbar gets one, with an arrow
        withString(op(15, 1), "Ignored");
        assertEquals("A", root.toolbar.getTitle().toString());
        for (int i = 0; i < root.toolbar.getChildCount(); i++) {
            // Clicks every ImageButton in the toolbar, the navigation arrow among them; the press
            // goes out as tag 21 with two longs, both 1 here.
            if (root.toolbar.getChildAt(i) instanceof ImageButton) root.toolbar.getChildAt(i).performClick();
        }
        BinaryMessageWriter back = NativeStandIn.withTag(21).get(0).fields();
        assertEquals(List.of(1L, 1L), List.of(back.readLong(), back.readLong()));
        titleTabs(1, List.of());
        assertNull(root.toolbar); // the toolbar made for the title tabs goes again
        // Once the made toolbar is gone, only the page content is left in the container.
        assertEquals(1, root.container.getChildCount());

        titleTabs(2, List.of("X"));
        assertEquals("X", top.toolbar.getTitle().toString());
        titleTabs(2, List.of());
        assertEquals("Two", top.toolbar.getTitle().toString()); // a toolbar that was there gets its title back
        assertNotNull(top.toolbar.getNavigationIcon());
    }

    /**
     * Op 90 retitles a tab of host 5 by index and adds or drops that page's toolbar. Op 20 with
     * non-numeric text gives a text badge, and 21 removes the host.
     */
    @Test
    public void tabRetitleHiddenBarBadgeTextAndHostRemoval() {
        call(op(16, 5));
        addTab(5, 1, "T1");
        addTab(5, 2, "");
        call(op(18, 5));
        StackTabs tabs = PageStackManager.stackTabs.get(5L);
        // Tab 2 was added with an empty title, so its page had no toolbar before this.
        withString(op(90, 5, 1), "Two"); // a tab without a toolbar gets one
        assertEquals("Two", tabs.getBar().getMenu().findItem(1).getTitle().toString());
        assertEquals("Two", tabs.getStacks().get(1).getPages().get(0).toolbar.getTitle().toString());
        withString(op(90, 5, 0), "");
        // An empty title drops the toolbar of tab 0, which was added with the title T1.
        assertNull(tabs.getStacks().get(0).getPages().get(0).toolbar);

        page(3);
        BinaryMessageWriter w = op(22, 1, 3);
        w.writeString("Three");
        w.writeBoolean(false);
        w.writeBoolean(true); // the page asks to hide the tab bar
        call(w);
        assertEquals(View.GONE, tabs.getBar().getVisibility());
        // Popping page 3 shows the tab bar again, since the page that hid it is gone.
        call(op(23, 3, 0));
        assertEquals(View.VISIBLE, tabs.getBar().getVisibility());

        withString(op(20, 5, 1), "new");
        assertEquals("new", tabs.getBar().getBadge(1).getText());
        withString(op(20, 5, 1), "");
        assertNull(tabs.getBar().getBadge(1));

        // Removing the host also takes it out of the stackTabs map.
        call(op(21, 5));
        assertEquals(-1, HostBridge.root.indexOfChild(tabs));
        assertFalse(PageStackManager.stackTabs.containsKey(5L));
    }

    /**
     * Page 7 is made with a colour. Its two-snap sheet puts a drag handle first in its content, is
     * hideable, and uses that colour and radius. Op 93 moves to a detent and 92 closes the sheet
     * from the native side.
     */
    @Test
    public void sheetHandleDetentAndNativeClose() {
        NativeStandIn.call(7, 7L, true, "", "", true, 0x2244AAFFL, 0L, Collections.emptyList()); // RGBA
        ValueSeries sheet = openSheet(7, 0.3, 0.9);
        ViewGroup content = (ViewGroup) sheet.stack.getParent();
        assertTrue(content.getChildAt(0) instanceof BottomSheetDragHandleView);
        BottomSheetBehavior<?> behavior = sheet.dialog.getBehavior();
        assertTrue(behavior.isHideable());
        // Once shown, the sheet keeps the page's colour and the radius it was opened with (16).
        MaterialShapeDrawable frame = (MaterialShapeDrawable) ((View) content.getParent()).getBackground();
        // 0x2244AAFF read as RGBA becomes 0xFF2244AA as ARGB.
        assertEquals(0xFF2244AA, frame.getFillColor().getDefaultColor());
        // The radius of 16 is compared in pixels, scaled by the display density.
        assertEquals(16 * HostBridge.getDisplayDensity(), frame.getShapeAppearanceModel().getTopLeftCornerSize().getCornerSize(new RectF()), 1e-3);
        call(op(13, 7, 0x11223344L)); // the sheet takes the page's colour
        frame = (MaterialShapeDrawable) ((View) content.getParent()).getBackground();
        assertEquals(0x44112233, frame.getFillColor().getDefaultColor());
        BinaryMessageWriter w = op(93, 7, 1);
        w.writeBoolean(true);
        call(w);
        // Detent 1 of (0.3, 0.9) is the higher snap; the index changes at once, and the behaviour
        // reaches expanded after the looper runs.
        assertEquals(1, sheet.index);
        ShadowLooper.idleMainLooper();
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
        w = op(93, 7, 5); // no such detent
        w.writeBoolean(true);
        call(w);
        // A detent outside the kept snaps leaves the index at 1.
        assertEquals(1, sheet.index);

        w = op(92, 7);
        w.writeBoolean(false);
        // A native close still reports the page removed with tag 22 and closed once with tag 63.
        call(w);
        ShadowLooper.idleMainLooper();
        assertFalse(PageStackManager.sheetsById.containsKey(7L));
        assertEquals(List.of(7L), removed());
        assertEquals(1, NativeStandIn.withTag(63).size());

        page(8);
        sheet = openSheet(8, true, true, 0.5); // large: no drag handle; noDrag: cannot be swiped away
        assertFalse(((ViewGroup) sheet.stack.getParent()).getChildAt(0) instanceof BottomSheetDragHandleView);
        assertFalse(sheet.dialog.getBehavior().isHideable());
    }

    /**
     * Destroying the activity and starting a new MyGoActivity keeps the same record in sheetsById
     * but shows it in a new dialog, and no close is reported with tag 63.
     */
    @Test
    public void sheetReopensOnANewActivity() {
        page(7);
        ValueSeries sheet = openSheet(7, 0.5);
        SheetDialog first = sheet.dialog;
        // controller is the activity controller set up by StartedHostTest.
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(MyGoActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertNotNull(sheet.dialog);
        assertNotSame(first, sheet.dialog);
        assertTrue(sheet.dialog.isShowing());
        assertSame(sheet, PageStackManager.sheetsById.get(7L));
        assertTrue(NativeStandIn.withTag(63).isEmpty());
    }

    /**
     * A web page, created with group false, whose WebView can go back turns the back callback on
     * when opened, and back calls goBack once.
     */
    @Test
    public void backGoesBackInAWebPage() {
        WebViewHost web = (WebViewHost) view(4, false);
        shadowOf(web.webView).setCanGoBack(true);
        call(op(10, 4));
        assertTrue(HostBridge.INSTANCE.getBackCallback().isEnabled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
    }

    /**
     * A night-mode change rebuilds the pushed page's toolbar with the same title, menu item and
     * arrow, first in its container. Window insets then pad the toolbar and reach the native side
     * in dp with tag 10, and a layout size change sends a new width and height.
     */
    @Test
    public void configurationChangeRebuildsToolbarsAndMetricsFollowInsets() {
        page(1);
        page(2);
        call(op(10, 1));
        push(1, 2, "Two");
        menu(2, List.of("Edit"), List.of(""));
        // stacks also finds the stack by its pushed page 2.
        SheetHolder top = PageStackManager.stacks.get(2L).getPages().get(1);
        MinHeightToolbar old = top.toolbar;
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        controller.configurationChange(config);
        assertNotSame(old, top.toolbar);
        assertSame(top.toolbar, top.container.getChildAt(0));
        assertEquals("Two", top.toolbar.getTitle().toString());
        assertEquals(1, top.toolbar.getMenu().size());
        assertNotNull(top.toolbar.getNavigationIcon());

        ShadowLooper.idleMainLooper();
        ViewCompat.dispatchApplyWindowInsets(HostBridge.root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 0, 20)).build());
        // The top system-bar inset of 40 px becomes the toolbar's top padding.
        assertEquals(40, top.toolbar.getPaddingTop());
        double density = HostBridge.getDisplayDensity();
        // The same inset is sent in dp, at metrics index 3.
        assertEquals(40 / density, metrics(1)[3], 1e-9);
        // The anchor view of page 1's record is the view whose layout size is reported.
        View content = HostBridge.viewsById.get(1L).getAnchorView();
        content.layout(0, 0, 100, 300); // a size change reaches the native side from the layout pass
        assertEquals(100 / density, metrics(1)[0], 1e-9);
        assertEquals(300 / density, metrics(1)[1], 1e-9);
    }
}
