package dev.mygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import androidx.activity.OnBackPressedCallback;
import app.bridge.BinaryMessageWriter;
import app.bridge.HostBridge;
import app.bridge.PageStack;
import app.bridge.PopupLayoutTracker;
import app.bridge.SheetHolder;
import bridge.ByteReader;
import java.util.Arrays;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MyGoActivity and Native driven as Android and the native stand-ins drive them (issue 4). */
@RunWith(RobolectricTestRunner.class)
public class MyGoActivityTest {
    @Before
    public void setUp() {
        NativeStandIn.reset();
        NativeModulesStandIn.reset();
    }

    private static long lastBooleanOf(long tag, int back) {
        java.util.List<NativeStandIn.Message> found = NativeStandIn.withTag(tag);
        return found.get(found.size() - back).fields().readBoolean() ? 1 : 0;
    }

    @Test
    public void startBuildsRootRegistersBackAndReportsViewLink() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mygo://notes/a/b"));
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class, intent).setup().get();
        assertSame(activity, HostBridge.activity);
        assertSame(activity.findViewById(android.R.id.content), HostBridge.root.getParent());
        OnBackPressedCallback callback = HostBridge.INSTANCE.getBackCallback();
        assertNotNull(callback);
        assertFalse(callback.isEnabled());
        BinaryMessageWriter link = NativeStandIn.withTag(7).get(0).fields();
        assertEquals(Arrays.asList("notes", "a", "b"), link.readStringList());
    }

    @Test
    public void lifecycleReachesTheNativeSide() {
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class).setup();
        NativeStandIn.reset();
        controller.pause().resume();
        assertEquals(2, NativeStandIn.withTag(2).size());
        assertEquals(0, lastBooleanOf(2, 2));
        assertEquals(1, lastBooleanOf(2, 1));

        controller.pause().stop();
        assertEquals(1, lastBooleanOf(3, 1));
        controller.restart().start().resume();
        assertEquals(0, lastBooleanOf(3, 1));

        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(1, NativeStandIn.withTag(8).size());

        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.setLocale(Locale.JAPAN);
        controller.configurationChange(config);
        assertEquals(1, NativeStandIn.withTag(5).size());
    }

    private static SheetHolder page(PageStack stack, long id) {
        LinearLayout container = new LinearLayout(stack.getContext());
        PopupLayoutTracker content = new PopupLayoutTracker(stack.getContext(), id) {
            @Override public View getAnchorView() { return container; }
            @Override public void onStatusChanged(int status) {}
        };
        stack.addView(container);
        return new SheetHolder(content, null, container);
    }

    @Test
    public void backCallbackIsOnOnlyWhenAStackCanPop() {
        MyGoActivity activity = Robolectric.buildActivity(MyGoActivity.class).setup().get();
        PageStack stack = new PageStack(activity);
        HostBridge.root.addView(stack);
        stack.getPages().add(page(stack, 101));
        HostBridge.updateBackCallback();
        assertFalse(HostBridge.INSTANCE.getBackCallback().isEnabled());
        stack.getPages().add(page(stack, 102));
        HostBridge.updateBackCallback();
        assertTrue(HostBridge.INSTANCE.getBackCallback().isEnabled());
        assertTrue(activity.getOnBackPressedDispatcher().hasEnabledCallbacks());
        HostBridge.root.removeView(stack);
    }

    @Test
    public void nativeModulesInitAndInvokeOfMissingModule() {
        String error = Native.init("camera", "no.such.CameraModule", 1);
        assertTrue(error, error.contains("camera") && error.contains("no.such.CameraModule"));

        ByteReader r = new ByteReader(Native.invoke("absent", "open", 0, new byte[0], 9));
        assertEquals(1, r.readLong());
        assertEquals(3, r.readByte());
        assertEquals("", r.readString());
        assertEquals("", r.readString());
        assertEquals(0, r.readLong());
        assertEquals("native: absent is not loaded", r.readString());
        assertEquals(r.bytes.length, r.position);
    }
}
