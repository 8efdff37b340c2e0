/*
 * Robolectric tests that build MyGoActivity, drive it through start, lifecycle, back presses,
 * configuration changes, activity results and network callbacks, and check the messages
 * NativeStandIn records under numeric tags. The call and view helpers encode a host operation with
 * NativeStandIn.operation and pass its bytes to Host.call, the same path the native side takes.
 * HostBridge, PageStackManager, WebViewHost and NativeStandIn keep their state in static fields,
 * so setUp clears that state before each test and most tests reset NativeStandIn again before the
 * steps they check. awaitTag and files poll for replies that are produced away from the test
 * thread.
 */
package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import androidx.activity.OnBackPressedCallback;
import app.bridge.BinaryMessageWriter;
import app.bridge.DeferredAction;
import app.bridge.HostBridge;
import app.bridge.MinHeightToolbar;
import app.bridge.PageStackManager;
import app.bridge.ResourceExtractor;
import app.bridge.SheetHolder;
import app.bridge.WebViewHost;
import bridge.ByteReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/** MyGoActivity and Native driven as Android and the native stand-ins drive them: start, lifecycle, intents, results, back, network, configuration. */
@RunWith(RobolectricTestRunner.class)
public class MyGoActivityTest {
    @Before
    public void setUp() {
        // Each test starts as a new process would, with the one-time start done unless it asks.
        StartedHostTest.resetProcess();
        NativeModulesStandIn.reset();
    }

    /**
     * Counts back from the newest message with this tag (back 1 is the newest, back 2 the one
     * before) and maps its first boolean field to 1 or 0, so it compares with assertEquals against
     * an int. Fewer than back messages throws and fails the test.
     */
    private static long lastBooleanOf(long tag, int back) {
        java.util.List<NativeStandIn.Message> found = NativeStandIn.withTag(tag);
        return found.get(found.size() - back).fields().readBoolean() ? 1 : 0;
    }

    @Test
    public void startBuildsRootRegistersBackAndReportsViewLink() {
        // The host and path segments of this URI are expected in the tag 7 message as the list
        // ["notes", "a", "b"].
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mygo://notes/a/b"));
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class, intent).setup().get();
        assertSame(activity, HostBridge.activity);
        assertSame(activity.findViewById(android.R.id.content), HostBridge.root.getParent());
        OnBackPressedCallback callback = HostBridge.INSTANCE.getBackCallback();
        assertNotNull(callback);
        // The back callback is registered but starts disabled, so a back press at start goes to
        // the dispatcher's default handling.
        assertFalse(callback.isEnabled());
        BinaryMessageWriter link = NativeStandIn.withTag(7).get(0).fields();
        assertEquals(Arrays.asList("notes", "a", "b"), link.readStringList());
    }

    @Test
    public void lifecycleReachesTheNativeSide() {
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class).setup();
        // Clearing here drops the start-up messages, so the counts below cover only the calls that
        // follow.
        NativeStandIn.reset();
        controller.pause().resume();
        assertEquals(2, NativeStandIn.withTag(2).size());
        // Pause and resume each send a tag 2 message: the older one, from pause, carries false and
        // the newer one, from resume, carries true.
        assertEquals(0, lastBooleanOf(2, 2));
        assertEquals(1, lastBooleanOf(2, 1));

        controller.pause().stop();
        // Stop sends a tag 3 message carrying true, and the restart through resume below sends one
        // carrying false.
        assertEquals(1, lastBooleanOf(3, 1));
        controller.restart().start().resume();
        assertEquals(0, lastBooleanOf(3, 1));

        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // Of the two trim levels, only one produces a tag 8 message.
        assertEquals(1, NativeStandIn.withTag(8).size());

        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.setLocale(Locale.JAPAN);
        controller.configurationChange(config);
        // A locale change produces exactly one tag 5 message. The font scale test below expects
        // none for a font scale change.
        assertEquals(1, NativeStandIn.withTag(5).size());
    }

    @Test
    public void backPopsTheStackThenAsksThePageGroupThenTheWebPage() {
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class).setup().get();
        view(101, true);
        view(102, true);
        call(10, 101);
        call(22, 101, 102, "Two", false, false);
        call(80, 102, true);
        call(80, 101, true);
        // Two page groups are set up, with 102 taking part in operation 22 under 101, before the
        // recorded messages are cleared.
        NativeStandIn.reset();
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The first press leads to a tag 22 message naming 102 once the main looper has run its
        // posted work, and it sends no tag 9 message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(102, NativeStandIn.last(22).readLong());
        assertTrue(NativeStandIn.withTag(9).isEmpty());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The second press sends tag 9 for 101 and adds no tag 22 message.
        assertEquals(101, NativeStandIn.last(9).readLong());
        assertEquals(1, NativeStandIn.withTag(22).size());
        WebViewHost web = view(103, false);
        shadowOf(web.webView).setCanGoBack(true);
        call(10, 103);
        activity.getOnBackPressedDispatcher().onBackPressed();
        // With a web page that can go back, the press is spent on WebView.goBack, and the tag 9
        // count stays at one.
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertEquals(1, NativeStandIn.withTag(9).size());
    }

    @Test
    public void nativeModulesInitAndInvokeOfMissingModule() {
        String error = Native.init("camera", "no.such.CameraModule", 1);
        // Initialising a module whose class cannot be loaded returns error text that names both
        // the module and the class.
        assertTrue(error, error.contains("camera") && error.contains("no.such.CameraModule"));

        ByteReader r = new ByteReader(Native.invoke("absent", "open", 0, new byte[0], 9));
        // The reply for an unloaded module is read field by field: long 1, byte 3, two empty
        // strings, long 0, then the error text. The final check proves that nothing follows the
        // error text.
        assertEquals(1, r.readLong());
        assertEquals(3, r.readByte());
        assertEquals("", r.readString());
        assertEquals("", r.readString());
        assertEquals(0, r.readLong());
        assertEquals("native: absent is not loaded", r.readString());
        assertEquals(r.bytes.length, r.position);
    }

    /** Host.call of one operation: the opcode, then each field written as its type is. */
    private static byte[] call(long opcode, Object... fields) {
        // Returns the reply bytes of Host.call unchanged.
        return Host.call(NativeStandIn.operation(opcode, fields).toByteArray());
    }

    /** Host call 7: a page group, or a web page (returned). */
    private static WebViewHost view(long id, boolean group) {
        // Sends opcode 7 with the id and the group flag, followed by fixed values for the other
        // fields. Callers that create a group ignore the returned page.
        call(7, id, group, "", "", false, 0, 0, List.of());
        return HostBridge.INSTANCE.getWebPage(id);
    }

    /** The first message with this tag after its tag, waiting while other threads work. */
    private static BinaryMessageWriter awaitTag(long tag) throws InterruptedException {
        // Waits at most 1000 rounds of 5 ms, about five seconds. Each round idles the main looper
        // so work posted there can run and record the message.
        for (int i = 0; i < 1000 && NativeStandIn.withTag(tag).isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the message never arrives, get(0) throws and the test fails.
        return NativeStandIn.withTag(tag).get(0).fields();
    }

    @Test
    public void startReportsNotificationRegistersTimezoneAndHandsOnResourcesOncePerVersion() throws Exception {
        // Clearing the flag makes this start run the one-time work that setUp would otherwise
        // skip.
        HostBridge.INSTANCE.setInitialized(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("mygo.notification", "n7");
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class, intent).setup();
        View root = HostBridge.root;
        MyGoActivity activity = controller.recreate().get();
        assertSame(activity.findViewById(android.R.id.content), root.getParent());
        // After recreate, the same root view is attached under the new activity's content frame.
        assertSame(root, HostBridge.root);
        assertEquals("n7", NativeStandIn.withTag(43).get(0).fields().readString());
        // The notification extra is reported once, although the intent is delivered again to the
        // recreated activity.
        assertEquals(1, NativeStandIn.withTag(43).size());
        activity.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Asia/Tokyo"));
        shadowOf(Looper.getMainLooper()).idle();

        // Tag 1 may arrive from another thread, so the test waits for it rather than reading it at
        // once.
        File folder = new File(awaitTag(1).readString());
        assertEquals(new File(activity.getFilesDir(), "mygo-resources"), folder);
        File marker = new File(folder, "kept");
        assertTrue(marker.createNewFile());
        new ResourceExtractor(activity, 0).run(); // same version: the folder is reused
        assertTrue(marker.exists());
        Files.write(new File(folder, ".version").toPath(), "1-0".getBytes());
        // Once .version has been overwritten, a run with the same argument extracts again and
        // deletes the marker file.
        new ResourceExtractor(activity, 0).run(); // another version: extracted again
        assertFalse(marker.exists());
        assertEquals("Asia/Tokyo", NativeStandIn.withTag(6).get(0).fields().readString());
    }

    @Test
    public void fontScaleChangeRebuildsToolbarsAndReportsTag4() {
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class).setup();
        // Clearing the stacks keeps groups left by earlier tests from being rebuilt here.
        PageStackManager.stacks.clear();
        view(61, true);
        view(62, true);
        call(10, 61);
        call(22, 61, 62, "Two", false, false);
        // Index 1 is the second page, the one added by operation 22.
        SheetHolder top = PageStackManager.stacks.get(61L).getPages().get(1);
        MinHeightToolbar old = top.toolbar;
        int index = top.container.indexOfChild(old);
        NativeStandIn.reset();
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.fontScale = 1.5f;
        controller.configurationChange(config);
        assertNotSame(old, top.toolbar);
        assertEquals("Two", top.toolbar.getTitle().toString());
        // The new toolbar takes the old one's place at the same child index, keeping the title
        // "Two".
        assertSame(top.toolbar, top.container.getChildAt(index));
        assertEquals(1, NativeStandIn.withTag(4).size());
        // Unlike the locale change above, a font scale change sends tag 4 and no tag 5.
        assertEquals(0, NativeStandIn.withTag(5).size());
    }

    /** A documents provider: display names are the last path segment, tree "t" holds n.txt. */
    public static class Docs extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            // A one-column query gets the URI's last segment, which gives "a.txt" for a single
            // document. Any other query gets the single n.txt row, which holds three values, so it
            // must ask for exactly three columns.
            cursor.addRow(columns.length == 1 ? new Object[] {uri.getLastPathSegment()} : new Object[] {"n.txt", "n.txt", "text/plain"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Answers the activity the app started for a result, as Android does. */
    private static void pick(MyGoActivity activity, int resultCode, Intent data) {
        ShadowActivity shadow = shadowOf(activity);
        // Answers with the intent of the request itself, so Robolectric can match the request code
        // the activity used.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, data);
    }

    /** The files a reply (tag 11) under this id carries, after checking its error text. */
    private static List<String> files(long id, String error) throws InterruptedException {
        BinaryMessageWriter reply = awaitTag(11);
        // Clearing the messages lets the next call wait for the next reply instead of finding this
        // one again.
        NativeStandIn.messages.clear();
        assertEquals(id, reply.readLong());
        List<String> files = reply.readList();
        assertEquals(error, reply.readString());
        return files;
    }

    /** The WebView provider's part of the chooser result, which Robolectric lacks: the picked URI. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Gives a URI only for an OK result that carries data. Clip data is ignored, so only
            // single picks reach the web page.
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = ChooserResult.class)
    public void pickedDocumentsAreCopiedAndReported() throws Exception {
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        Uri a = Uri.parse("content://docs/document/a.txt");
        Uri b = Uri.parse("content://docs/document/b.txt");
        for (String doc : new String[] {"document/a.txt", "document/b.txt", "tree/t/document/n.txt"}) {
            // Each registered document streams its own path, so a copied file's contents show
            // which URI it came from.
            resolver.registerInputStreamSupplier(Uri.parse("content://docs/" + doc), () -> new ByteArrayInputStream(doc.getBytes()));
        }
        File source = new File(activity.getCacheDir(), "note.txt");
        Files.write(source.toPath(), "hello".getBytes());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        Uri out = Uri.parse("content://docs/document/out.txt");
        resolver.registerOutputStream(out, saved);
        NativeStandIn.reset();

        // Opcode 63 saves the source file. Picking out.txt returns its URI as the only entry, and
        // "hello" is written to that URI.
        call(63, 31, source.getPath(), "note.txt");
        pick(activity, Activity.RESULT_OK, new Intent().setData(out));
        assertEquals(List.of(out.toString()), files(31, ""));
        assertEquals("hello", saved.toString());

        // For opcode 44 the second flag allows several documents, as in the ClipData case below,
        // and the first asks for a tree, as in the 34 case.
        call(44, 32, false, false, List.of("txt"));
        pick(activity, Activity.RESULT_OK, new Intent().setData(a));
        // The copy keeps the document's display name, "a.txt", and its streamed bytes.
        File copy = new File(files(32, "").get(0));
        assertEquals("a.txt", copy.getName());
        assertEquals("document/a.txt", new String(Files.readAllBytes(copy.toPath())));

        call(44, 33, false, true, List.of("txt"));
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("", a));
        several.getClipData().addItem(new ClipData.Item(b));
        pick(activity, Activity.RESULT_OK, several);
        // Both items of the clip data are copied, giving two files.
        assertEquals(2, files(33, "").size());

        call(44, 34, true, false, List.of());
        pick(activity, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/t")));
        File tree = new File(files(34, "").get(0));
        // The tree becomes a folder holding n.txt, with the contents streamed for the document's
        // URI inside the tree.
        assertEquals("tree/t/document/n.txt", new String(Files.readAllBytes(new File(tree, "n.txt").toPath())));

        call(44, 35, false, false, List.of());
        pick(activity, Activity.RESULT_CANCELED, null);
        // A cancelled pick replies with an empty list and empty error text.
        assertEquals(List.of(), files(35, ""));

        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> chooser = uris -> chosen[0] = uris;
        WebViewHost web = view(36, false);
        shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, chooser, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        pick(activity, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, chosen[0]);
        // The chosen URI reaches the page's callback, and the static callback is cleared
        // afterwards.
        assertNull(WebViewHost.fileCallback);
    }

    @Test
    public void networkAndNightModeReachTheNativeSide() {
        Application app = Robolectric.buildActivity(MyGoActivity.class).setup().get().getApplication();
        // Watching is turned off first, so operation 58 starts it afresh in this activity.
        HostBridge.INSTANCE.setNetworkWatching(false);
        call(58);
        NativeStandIn.reset();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Calling onLost on every registered callback makes the watcher report the current state
        // at once.
        for (ConnectivityManager.NetworkCallback watcher : shadowOf(connectivity).getNetworkCallbacks()) watcher.onLost(null);
        shadowOf(Looper.getMainLooper()).idle();
        BinaryMessageWriter network = NativeStandIn.last(16); // Robolectric's start: mobile (metered), no internet
        // The first field is false and the second true, matching the Robolectric default of a
        // metered mobile network without internet.
        assertFalse(network.readBoolean());
        assertTrue(network.readBoolean());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        shadowOf(Looper.getMainLooper()).idle();
        network = NativeStandIn.last(16);
        // With Wi-Fi active and the internet capability added, the next report flips both fields.
        assertTrue(network.readBoolean());
        assertFalse(network.readBoolean());

        new DeferredAction(0).run(); // from Android 12 the system applies night mode itself
        assertTrue(NativeStandIn.withTag(4).isEmpty());
        HostBridge.activity = null;
        new DeferredAction(0).run();
        // With no activity set, the same action does send one tag 4 message.
        assertEquals(1, NativeStandIn.withTag(4).size());
    }
}
