/*
 * The start: launches MyGoActivity under Robolectric as Android would (create, start, resume, a
 * configuration change, back, pause, stop, destroy) with the native stand-in playing a plain app,
 * and prints each message the host sent to the native side and, after each step, the view tree
 * on the root. Robolectric makes no surfaces, so after each step it plays Android's part for
 * them: each page group that is shown gets its surface, one no longer shown loses it. Run it with the command in README.md. The native side here is a stand-in.
 */
package dev.mygo;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import app.bridge.AccessibilityHost;
import app.bridge.BinaryMessageWriter;
import app.bridge.HostBridge;
import app.bridge.InputView;
import app.bridge.PopupLayoutTracker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {
    private int printed;

    /** The plain app: on the first resume it asks for two tabs and a stack of two pages. */
    private static byte[] app(NativeStandIn.Message message) {
        BinaryMessageWriter fields = message.fields();
        if (message.tag != 2 || !fields.readBoolean() || !HostBridge.viewsById.isEmpty()) return null;
        call(16, 100L);                                            // a tab host
        for (long id = 3; id <= 4; id++) {
            call(7, id, true, "", "", false, 0L, 0L, new ArrayList<String>());
            call(17, 100L, id, id == 3 ? "Inbox" : "Settings", "", new byte[0]);
        }
        call(18, 100L);                                            // shown, first tab selected
        call(7, 1L, true, "", "", false, 0L, 0L, new ArrayList<String>());
        call(10, 1L);                                              // a stack on the root
        call(15, 1L, "Home");
        call(7, 2L, true, "", "", false, 0L, 0L, new ArrayList<String>());
        call(22, 1L, 2L, "Details", false, false);                 // pushed over Home
        return null;
    }

    private static byte[] call(int opcode, Object... args) {
        return Host.call(NativeStandIn.operation(opcode, args).toByteArray());
    }

    @Test
    public void start() {
        NativeStandIn.reset();
        NativeStandIn.app = AppStart::app;
        ActivityController<MyGoActivity> controller = Robolectric.buildActivity(MyGoActivity.class);
        step("create, start, resume", () -> controller.setup());
        step("configuration change (night mode)", () -> {
            Configuration config = new Configuration(controller.get().getResources().getConfiguration());
            config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
            controller.configurationChange(config);
        });
        step("back", () -> controller.get().getOnBackPressedDispatcher().onBackPressed());
        step("pause", controller::pause);
        step("stop", controller::stop);
        step("destroy", controller::destroy);
    }

    private void step(String name, Runnable action) {
        System.out.println("== " + name);
        action.run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        surfaces();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<NativeStandIn.Message> messages = new ArrayList<>(NativeStandIn.messages);
        for (NativeStandIn.Message m : messages.subList(printed, messages.size())) {
            System.out.println("  to native: tag " + m.tag + " " + describe(m));
        }
        printed = messages.size();
        System.out.println("  view tree:");
        if (HostBridge.INSTANCE.getHasApp()) print(HostBridge.getRoot(), "    ");
    }

    /**
     * Android's part for surfaces: a page group whose input view is shown and has no window gets
     * its surface (created, then sized), one with a window that is no longer shown loses it.
     */
    public static void surfaces() {
        for (PopupLayoutTracker view : new ArrayList<>(HostBridge.viewsById.values())) {
            if (!(view instanceof AccessibilityHost)) continue;
            InputView input = ((AccessibilityHost) view).getInputView();
            boolean shown = input.isShown();
            if (shown == (((AccessibilityHost) view).getNativeHandle() != 0)) continue;
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(input)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (shown) callback.surfaceCreated(holder);
                else callback.surfaceDestroyed(holder);
            }
            if (shown) holder.emitSurfaceChanged(PixelFormat.RGBA_8888, input.getWidth(), input.getHeight());
        }
    }

    /** The bytes after the tag, one decimal number a byte, and whether the message came on the main thread. */
    private static String describe(NativeStandIn.Message m) {
        BinaryMessageWriter r = m.fields();
        StringBuilder sb = new StringBuilder("[");
        for (int i = r.position; i < m.bytes.length; i++) sb.append(i > r.position ? " " : "").append(m.bytes[i] & 0xff);
        return sb.append("] on main: ").append(m.onMain).toString();
    }

    private static void print(View view, String indent) {
        String title = view instanceof Toolbar && ((Toolbar) view).getTitle() != null ? " title=\"" + ((Toolbar) view).getTitle() + "\""
                : view instanceof TextView ? " text=\"" + ((TextView) view).getText() + "\"" : "";
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        System.out.println(String.format(Locale.ROOT, "%s%s id=%d%s %s %dx%d", indent, view.getClass().getSimpleName(),
                view.getId(), title, visibility, view.getWidth(), view.getHeight()));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
