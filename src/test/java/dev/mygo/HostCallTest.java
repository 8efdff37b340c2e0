package dev.mygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.widget.FrameLayout;
import app.bridge.BinaryMessageWriter;
import app.bridge.HostBridge;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Host.call driven as the native side drives it: one encoded operation in, the reply decoded. */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest {
    private Application app;

    @Before
    public void setUp() {
        NativeStandIn.reset();
        app = RuntimeEnvironment.getApplication();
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

    private static BinaryMessageWriter call(BinaryMessageWriter w) {
        byte[] reply = Host.call(w.toByteArray());
        return reply == null ? null : new BinaryMessageWriter(reply);
    }

    @Test
    public void environment() {
        BinaryMessageWriter info = call(op(1));
        info.readString();
        info.readString();
        assertEquals(app.getPackageName(), info.readString());
        assertEquals(app.getFilesDir().getAbsolutePath(), info.readString());
        assertEquals(TimeZone.getDefault().getID(), call(op(2)).readString());
        BinaryMessageWriter appearance = call(op(3));
        assertFalse(appearance.readBoolean());
        BinaryMessageWriter size = call(op(5));
        double density = app.getResources().getDisplayMetrics().density;
        assertEquals(app.getResources().getDisplayMetrics().widthPixels / density, size.readDouble(), 1e-9);
        BinaryMessageWriter battery = call(op(59));
        battery.readDouble();
        battery.readBoolean();
        battery.readBoolean();
        assertEquals(battery.buffer.length, battery.position);
        BinaryMessageWriter log = op(6);
        log.writeBoolean(false);
        log.writeString("hello");
        assertNull(call(log));
    }

    @Test
    public void clipboardText() {
        BinaryMessageWriter w = op(47);
        w.writeString("copied");
        assertNull(call(w));
        BinaryMessageWriter r = call(op(46));
        assertEquals("copied", r.readString());
        assertTrue(r.readBoolean());
        assertEquals("copied", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void missingSecretIsNotFound() {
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
    public void audioWriteAfterStopAndIgnoredOperations() {
        assertArrayEquals(new byte[0], Host.call(op(71).toByteArray()));
        BinaryMessageWriter w = op(70);
        w.writeBytes(new byte[8]);
        assertEquals("audio: closed", call(w).readString());
        BinaryMessageWriter skip = op(89);
        skip.writeLong(1);
        skip.writeDouble(2);
        assertNull(call(skip));
        assertNull(call(op(999)));
    }
}
