/*
 * Drives Host.call the way the native side does: each test encodes an opcode and its arguments
 * into one BinaryMessageWriter, passes the bytes to Host.call and decodes the reply in field
 * order. Answers that arrive later are read from the messages NativeStandIn records under a
 * numeric tag. The tests cover environment and battery queries, clipboard, secrets, window and
 * theme, views and pages, dialogs and menus, notifications, sharing and pickers, and font
 * measuring. Robolectric shadows let each test check the system side effect directly. Fields such
 * as app and activity, and noWindow() and newActivity(), come from StartedHostTest; several tests
 * remove or recreate the window, because alerts, sharing and theme answer differently without one.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static dev.mygo.NativeStandIn.last;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.PopupMenu;
import androidx.core.view.WindowCompat;
import app.bridge.AccessibilityHost;
import app.bridge.BinaryMessageWriter;
import app.bridge.HostBridge;
import app.bridge.PageStackManager;
import app.bridge.TypefaceCache;
import app.bridge.ViewHolderWrapper;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTypeface;

/** Host.call driven as the native side drives it: one encoded operation in, the reply decoded. */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest extends StartedHostTest {
    /**
     * Returns a writer already holding the opcode and its arguments; tests append any extra fields
     * with the write methods before sending it.
     */
    private static BinaryMessageWriter op(long opcode, Object... args) {
        return NativeStandIn.operation(opcode, args);
    }

    /** Host call 7: id, group, plugin, its args, has background, background, parent, hosts. */
    private static String create(long id, boolean group, String plugin, String args, long background, long parent) {
        // The background flag is derived from the value, so 0 sends no background, and an empty
        // host list is the last field. The reply's first string is an error, empty on success.
        return call(op(7, id, group, plugin, args, background != 0, background, parent, Collections.emptyList())).readString();
    }

    /**
     * Host.call returns null for operations that answer nothing, which several tests assert; a
     * non-null reply is wrapped so its fields can be read in order.
     */
    private static BinaryMessageWriter call(BinaryMessageWriter w) {
        byte[] reply = Host.call(w.toByteArray());
        return reply == null ? null : new BinaryMessageWriter(reply);
    }

    @Test
    public void environment() {
        // Op 1 answers four strings in order; the first two are read only to skip past them to the
        // package name and files directory.
        BinaryMessageWriter info = call(op(1));
        info.readString();
        info.readString();
        assertEquals(app.getPackageName(), info.readString());
        assertEquals(app.getFilesDir().getAbsolutePath(), info.readString());
        assertEquals(TimeZone.getDefault().getID(), call(op(2)).readString());
        BinaryMessageWriter appearance = call(op(3));
        assertFalse(appearance.readBoolean());
        // The width is expected in density-independent units, widthPixels divided by density.
        BinaryMessageWriter size = call(op(5));
        double density = app.getResources().getDisplayMetrics().density;
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / density, size.readDouble(), 1e-9);
        // A capacity of 85 percent comes back as the fraction 0.85.
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85);
        // Power-save mode is always set opposite to charging, so each pass tells the two booleans
        // apart.
        for (boolean charging : new boolean[] {true, false}) {
            shadowOf(app.getSystemService(BatteryManager.class)).setIsCharging(charging);
            shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(!charging);
            BinaryMessageWriter battery = call(op(59));
            assertEquals(0.85, battery.readDouble(), 0);
            assertEquals(charging, battery.readBoolean());
            assertEquals(!charging, battery.readBoolean());
        }
        // A log call takes a flag and the text and answers nothing.
        BinaryMessageWriter log = op(6);
        log.writeBoolean(false);
        log.writeString("hello");
        assertNull(call(log));
    }

    @Test
    public void clipboardText() {
        // Op 47 sets the clipboard text and answers nothing; op 46 reads it back followed by a
        // true flag.
        BinaryMessageWriter w = op(47);
        w.writeString("copied");
        assertNull(call(w));
        BinaryMessageWriter r = call(op(46));
        assertEquals("copied", r.readString());
        assertTrue(r.readBoolean());
        // The text must also be on the system clipboard, not just echoed by the host.
        assertEquals("copied", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void missingSecretIsNotFound() {
        // Reading an absent secret gives empty bytes, a false found flag and an empty error
        // string, so not found is not an error.
        BinaryMessageWriter w = op(49);
        w.writeString("service");
        w.writeString("account");
        BinaryMessageWriter r = call(w);
        assertArrayEquals(new byte[0], r.readBytes());
        assertFalse(r.readBoolean());
        assertEquals("", r.readString());
    }

    @Test
    public void alertAndMenuWithoutWindowAnswer() {
        // Without a window the alert cannot be shown, so it is answered at once on tag 40 with its
        // id 5 and the 1 written after the button list.
        noWindow();
        BinaryMessageWriter alert = op(43);
        alert.writeLong(5);
        alert.writeString("");
        alert.writeString("Title");
        alert.writeString("Message");
        alert.writeString("");
        alert.writeList(java.util.Arrays.asList("OK", "Cancel"));
        alert.writeLong(1);
        alert.writeLong(0);
        assertNull(call(alert));
        BinaryMessageWriter a = NativeStandIn.withTag(40).get(0).fields();
        assertEquals(5, a.readLong());
        assertEquals(1, a.readLong());

        // Without a window the menu request is answered on tag 18 with its request id 9 and 0.
        BinaryMessageWriter menu = op(66);
        menu.writeLong(0);
        menu.writeLong(9);
        menu.writeDouble(10);
        menu.writeDouble(20);
        menu.writeBytes(new byte[0]);
        call(menu);
        BinaryMessageWriter m = NativeStandIn.withTag(18).get(0).fields();
        assertEquals(9, m.readLong());
        assertEquals(0, m.readLong());
    }

    @Test
    public void unknownPluginAnswersNoPlugin() {
        // An unknown plugin name gets a tag 14 answer for request 3 with an empty first string and
        // NoPlugin as its last; the string between them is skipped.
        BinaryMessageWriter w = op(68);
        w.writeLong(3);
        w.writeString("camera");
        w.writeString("{}");
        w.writeString("");
        call(w);
        BinaryMessageWriter r = NativeStandIn.withTag(14).get(0).fields();
        assertEquals(3, r.readLong());
        assertEquals("", r.readString());
        r.readString();
        assertEquals("NoPlugin", r.readString());
    }

    @Test
    public void audioWriteAfterStopAndHaptics() {
        // Op 71 answers an empty array, not null, and afterwards an eight-byte audio write reports
        // the closed error.
        assertArrayEquals(new byte[0], Host.call(op(71).toByteArray()));
        BinaryMessageWriter w = op(70);
        w.writeBytes(new byte[8]);
        assertEquals("audio: closed", call(w).readString());
        // The haptic kind success maps to HapticFeedbackConstants.CONFIRM on the root view.
        call(op(72, "success"));
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(HostBridge.root).lastHapticFeedbackPerformed());
    }
    @Test
    public void windowAndTheme() {
        noWindow();
        // With no window the theme request still yields exactly one tag 4 message once the main
        // looper has run.
        call(op(4, "light"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, NativeStandIn.withTag(4).size());
        MyGoActivity activity = newActivity();
        // With a window, dark sets the application night mode to yes.
        call(op(4, "dark"));
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).getApplicationNightMode());
        // Orientation value 4 is expected to request landscape.
        call(op(61, 4));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // The boolean after the theme hides the status bars when true and shows them again when
        // false.
        call(op(60, "dark", true));
        // A dark theme gets light bar icons, a light theme dark ones.
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(0, bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
        call(op(60, "light", false));
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView()).isAppearanceLightStatusBars());
        assertTrue((bars.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);
        // Op 55 sets or clears FLAG_KEEP_SCREEN_ON on the window.
        call(op(55, true));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        call(op(55, false));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Op 56 with true starts KeepRunningService; the test runs the service itself to check
        // that its foreground notification carries the text and an icon, and op 56 with false
        // stops it.
        call(op(56, true, "syncing"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepRunningService.class.getName(), started.getComponent().getClassName());
        KeepRunningService service = Robolectric.buildService(KeepRunningService.class, started).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("syncing", ongoing.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(ongoing.getSmallIcon());
        call(op(56, false, ""));
        assertEquals(KeepRunningService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void viewsCreateColourFocusTitleStyleClose() {
        // Group 1 gets background 0x11223344, and the expected 0x44112233 shows the low byte moved
        // to the top: the value is read as RGBA and stored as ARGB.
        assertEquals("", create(1, true, "", "", 0x11223344L, 0));
        AccessibilityHost group = HostBridge.INSTANCE.getPageGroup(1);
        assertEquals(0x44112233, group.backgroundColor);
        // The map plugin is refused with an error, and nothing is registered under id 2.
        assertEquals("mygo: no view map in this app", create(2, false, "map", "{}", 0, 0));
        assertNull(HostBridge.viewsById.get(2L));
        View plugin = new View(app);
        plugin.setFocusable(true);
        plugin.setFocusableInTouchMode(true);
        // The retained handle, sent as the plugin's args string, lets the host wrap this exact
        // View.
        long handle = Native.INSTANCE.retain$mygo_android_host(plugin);
        assertEquals("", create(3, false, "mygo.native", String.valueOf(handle), 0xff0000ffL, 1));
        ViewHolderWrapper wrapper = (ViewHolderWrapper) HostBridge.viewsById.get(3L);
        assertSame(plugin, wrapper.wrappedView);
        // By the same byte move, 0xff0000ff becomes 0xffff0000; parent 1 becomes the wrapper's
        // editor.
        assertEquals(0xffff0000, ((ColorDrawable) plugin.getBackground()).getColor());
        assertSame(group, wrapper.editor);
        // Op 13 recolours view 3, so 0x00ff00ff becomes 0xff00ff00.
        call(op(13, 3, 0x00ff00ffL));
        assertEquals(0xff00ff00, ((ColorDrawable) plugin.getBackground()).getColor());
        // Op 14 focuses the view, which works because it was made focusable in touch mode above.
        call(op(14, 3));
        assertTrue(plugin.isFocused());
        // Op 12 closes the view, removing it from viewsById and from the group's overlays.
        call(op(12, 3));
        assertNull(HostBridge.viewsById.get(3L));
        assertTrue(group.getOverlays().isEmpty());

        create(4, true, "", "", 0, 0);
        call(op(10, 1));
        // Group 4 is pushed onto stack 1 with the title Four, so it sits at index 1 of that
        // stack's pages.
        call(op(22, 1, 4, "Four", false, false));
        call(op(15, 4, "Renamed"));
        app.bridge.SheetHolder page = PageStackManager.stacks.get(1L).getPages().get(1);
        assertEquals("Renamed", page.toolbar.getTitle().toString());
        // Two titles give two toolbar items, in the order given.
        call(op(62, 4, Arrays.asList("Edit", "Share"), Collections.emptyList(), Arrays.asList("", "")));
        assertEquals(2, page.toolbar.getMenu().size());
        assertEquals("Share", page.toolbar.getMenu().getItem(1).getTitle().toString());
        // Clicking item id 1, the second item, is answered on tag 20 with page 4 and index 1.
        page.toolbar.getMenu().performIdentifierAction(1, 0);
        BinaryMessageWriter clicked = last(20);
        assertEquals(4, clicked.readLong());
        assertEquals(1, clicked.readLong());
    }

    @Test
    public void clipboardImage() throws Exception {
        // A 2x3 bitmap lets the read-back check its size after a round trip through PNG.
        Bitmap bitmap = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Op 65 writes the PNG under the cache dir and puts a content URI for it on the clipboard;
        // op 64 reads the image back.
        assertNull(call(op(65, png.toByteArray())));
        Uri uri = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getUri();
        assertEquals("content://" + app.getPackageName() + ".mygo.files/cache/clipboard/image.png", uri.toString());
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(app.getCacheDir(), "clipboard/image.png").toPath()));
        byte[] read = call(op(64)).readBytes();
        Bitmap back = BitmapFactory.decodeByteArray(read, 0, read.length);
        assertEquals(2, back.getWidth());
        assertEquals(3, back.getHeight());
    }

    @Test
    public void secretsWriteReadDelete() {
        KeyStoreStandIn.install();
        // Write, read and delete each answer an empty error string; after the delete, the found
        // flag is false.
        assertEquals("", call(op(50, "mail", "me", new byte[] {1, 2, 3})).readString());
        BinaryMessageWriter r = call(op(49, "mail", "me"));
        assertArrayEquals(new byte[] {1, 2, 3}, r.readBytes());
        assertTrue(r.readBoolean());
        assertEquals("", r.readString());
        assertEquals("", call(op(51, "mail", "me")).readString());
        r = call(op(49, "mail", "me"));
        r.readBytes();
        assertFalse(r.readBoolean());
        KeyStoreStandIn.uninstall();
    }

    private static BinaryMessageWriter notification(long id, String tag) {
        // Sends id, tag, title and body; the remaining fields are left empty, false or 0.
        return op(52, id, tag, "Title", "Body", "", "", false, 0);
    }

    /** Answers the last permission request as the system does. */
    private static void answerPermission(MyGoActivity activity, int result) {
        // The request is checked by request code and answered with the extras the system returns:
        // the single POST_NOTIFICATIONS name and the given result.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(28026, asked.requestCode);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {"android.permission.POST_NOTIFICATIONS"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void notificationsPostAfterPermissionCancelAndTap() {
        call(notification(6, "t0"));
        // Result -1 is PackageManager.PERMISSION_DENIED, so request 6 gets the not-allowed error
        // on tag 12.
        answerPermission(activity, -1);
        BinaryMessageWriter denied = last(12);
        assertEquals(6, denied.readLong());
        assertEquals("mygo: notifications are not allowed", denied.readString());
        call(notification(7, "t1"));
        call(notification(8, "t2")); // waits for the same dialog
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Result 0 is PERMISSION_GRANTED and releases both waiting requests at once; no second
        // permission dialog is started.
        answerPermission(activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        for (long id = 7; id <= 8; id++) {
            // Tag 12 entry 0 is the denial for 6, so (int) id - 6 maps id 7 to entry 1 and id 8 to
            // entry 2, each with an empty error.
            BinaryMessageWriter posted = NativeStandIn.withTag(12).get((int) id - 6).fields();
            assertEquals(id, posted.readLong());
            assertEquals("", posted.readString());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification("t1", 0);
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getSmallIcon());

        // Opening the activity with the notification's tap intent reports the tag t1 on tag 43.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Robolectric.buildActivity(MyGoActivity.class, tap).setup();
        assertEquals("t1", last(43).readString());

        // Op 53 cancels one notification by tag and leaves t2; op 54 cancels all of them.
        call(op(53, "t1"));
        assertNull(shadowOf(manager).getNotification("t1", 0));
        assertNotNull(shadowOf(manager).getNotification("t2", 0));
        call(op(54));
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void filesShareOpenAndPickers() throws Exception {
        noWindow();
        // Sharing without a window fails with an error on tag 13 for request 2.
        call(op(67, 2, "Hi", "", Collections.emptyList()));
        BinaryMessageWriter shared = last(13);
        assertEquals(2, shared.readLong());
        assertEquals("mygo: no window to share from", shared.readString());
        MyGoActivity activity = newActivity();
        File a = new File(app.getCacheDir(), "a.txt");
        File b = new File(app.getExternalFilesDir(null), "b.png");
        Files.write(a.toPath(), new byte[] {1});
        Files.write(b.toPath(), new byte[] {2});
        // With two files the share becomes SEND_MULTIPLE, the text and URL joined by a newline,
        // and the chooser's inner intent carries both streams.
        call(op(67, 3, "Hi", "https://x.org", Arrays.asList(a.getPath(), b.getPath())));
        Intent inner = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, inner.getAction());
        assertEquals("Hi\nhttps://x.org", inner.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, inner.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        shared = last(13);
        assertEquals(3, shared.readLong());
        assertEquals("", shared.readString());

        // With no text and no files, only the URL is sent, as plain text.
        call(op(67, 4, "", "https://x.org", Collections.emptyList()));
        inner = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", inner.getType());
        assertEquals("https://x.org", inner.getStringExtra(Intent.EXTRA_TEXT));

        // Op 45 shares one file through a content URI built from its path under the cache dir,
        // typed from its .txt extension.
        call(op(45, a.getPath()));
        inner = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertEquals("text/plain", inner.getType());
        assertEquals("content://" + app.getPackageName() + ".mygo.files/cache/a.txt", inner.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Op 48 answers whether a VIEW intent for the URL could be started.
        assertTrue(call(op(48, "https://x.org/a")).readBoolean());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://x.org/a", view.getDataString());

        // Extensions are matched regardless of case, and unknown ones are dropped, so PDF, txt,
        // pdf and zzq give application/pdf and text/plain once each; the third argument true
        // allows picking several.
        call(op(44, 5, false, true, Arrays.asList("PDF", "txt", "pdf", "zzq")));
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.getAction());
        assertEquals("*/*", open.getType());
        assertEquals(Arrays.asList("application/pdf", "text/plain"), Arrays.asList(open.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)));
        assertTrue(open.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The second argument true asks for a directory tree instead of documents.
        call(op(44, 6, true, false, Collections.emptyList()));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The save picker takes its MIME type from the name's extension regardless of case and
        // keeps the name as the title.
        call(op(63, 7, "/data/out", "report.PDF"));
        Intent save = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("application/pdf", save.getType());
        assertEquals("report.PDF", save.getStringExtra(Intent.EXTRA_TITLE));
        // With activity checking on and nothing handling the scheme, op 48 answers false.
        shadowOf(app).checkActivities(true);
        assertFalse(call(op(48, "nothing:to-open")).readBoolean());
    }

    private static void alert(long id, List<String> buttons, long cancel) {
        // Sends id, an empty string, title, message, an empty string, buttons, the cancel index
        // and 0.
        call(op(43, id, "", "Title", "Message", "", buttons, cancel, 0));
    }

    @Test
    public void alertButtonsListCancelAndPopupMenu() {
        // With three buttons, the first becomes negative and the others positive and neutral;
        // clicking neutral answers index 2.
        alert(5, Arrays.asList("Cancel", "Save", "Discard"), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Discard", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        BinaryMessageWriter answer = last(40);
        assertEquals(5, answer.readLong());
        assertEquals(2, answer.readLong());

        // Four buttons are shown as a list, and picking item 1 answers 1.
        alert(6, Arrays.asList("A", "B", "C", "D"), 3);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        answer = last(40);
        assertEquals(6, answer.readLong());
        assertEquals(1, answer.readLong());
        // Cancelling answers the cancel index 0, making three answers in all on tag 40.
        call(op(43, 7, "", "", "Delete?", "Cannot undo", Arrays.asList("OK"), 0, 0));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete?", shadowOf(dialog).getTitle().toString());
        assertEquals("Cannot undo", shadowOf(dialog).getMessage().toString());
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        answer = last(40);
        assertEquals(7, answer.readLong());
        assertEquals(0, answer.readLong());
        assertEquals(3, NativeStandIn.withTag(40).size());

        create(2, true, "", "", 0, 0);
        BinaryMessageWriter items = new BinaryMessageWriter();
        // Each item is an id, a title and two flags; the entry with id 0 and an empty title adds
        // no menu item, so three entries give two.
        for (Object[] item : new Object[][] {{4L, "Copy"}, {0L, ""}, {5L, "Paste"}}) {
            items.writeLong((Long) item[0]);
            items.writeString((String) item[1]);
            items.writeBoolean(true);
            items.writeBoolean(false);
        }
        call(op(66, 2, 9, 10.0, 20.0, items.toByteArray()));
        ShadowLooper.idleMainLooper();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, popup.getMenu().size());
        // The click is answered on tag 18 with the request id 9 and the chosen item id 5.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(5));
        popup.dismiss();
        BinaryMessageWriter chosen = last(18);
        assertEquals(9, chosen.readLong());
        assertEquals(5, chosen.readLong());
    }

    @Test
    public void fontsMeasureAndLoad() throws Exception {
        // Clearing the family cache keeps fonts loaded by earlier tests out of the lookups.
        TypefaceCache.typefaceFamilies.clear();
        // Legacy graphics measures no font (metrics 0, glyph widths 0, nothing drawn); a run's advance is its length.
        assertEquals(6 * 8, call(op(83, "serif", 16.0, 400, false)).buffer.length);
        // Two runs give a count of 2, then one advance each: 1.0 for a and 2.0 for bc.
        BinaryMessageWriter runes = call(op(84, "serif", 16.0, 400, false, false, Arrays.asList("a", "bc")));
        assertEquals(2, runes.readVarint());
        assertEquals(1.0, runes.readDouble(), 0);
        assertEquals(2.0, runes.readDouble(), 0);
        assertEquals(3, call(op(85, "serif", 16.0, 400, false, false, "abc", false)).readVarint());
        // A range of -2 to 9 is clamped to the five characters of hello, giving 5.0; the range 1
        // to 3 covers two characters, giving 2.0.
        assertEquals(5.0, call(op(86, "serif", 16.0, 400, false, false, "hello", -2, 9, false)).readDouble(), 0);
        assertEquals(2.0, call(op(86, "serif", 16.0, 400, false, false, "hello", 1, 3, false)).readDouble(), 0);

        byte[] font;
        try (InputStream in = getClass().getResourceAsStream("/fonts/AndroidClock.ttf")) { font = in.readAllBytes(); }
        // Loading under a name answers that name and an empty error.
        BinaryMessageWriter loaded = call(op(88, font, "Clock"));
        assertEquals("Clock", loaded.readString());
        assertEquals("", loaded.readString());
        // The family list puts Clock first, so the shared paint's typeface comes from the loaded
        // file.
        call(op(84, "'Clock', serif", 16.0, 400, false, false, Arrays.asList("a")));
        String used = ((ShadowTypeface) Shadow.extract(TypefaceCache.sharedPaint.getTypeface())).getFontDescription().getFamilyName();
        assertTrue(used, used.endsWith(".ttf"));
        // Loaded with no name, the font gets a generated name, here font2.
        assertEquals("font2", call(op(88, font, "")).readString());
    }
}
