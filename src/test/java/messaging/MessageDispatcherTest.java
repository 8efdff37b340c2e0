package messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import app.bridge.BinaryMessageWriter;
import dev.mygo.NativeStandIn;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest {
    @Before
    public void setUp() {
        NativeStandIn.reset();
    }

    @Test
    public void codecReadsBackWhatItWrites() {
        BinaryMessageWriter w = new BinaryMessageWriter();
        // 300 as a varint: its low seven bits are 0x2c, plus the continuation bit, which gives
        // 0xac, then 300 >> 7 = 2, the two bytes checked below.
        w.writeTag(300);
        w.writeLong(-1);
        w.writeDouble(-2.5);
        w.writeBoolean(true);
        // A two-byte character and a surrogate pair, so the string must survive beyond ASCII.
        w.writeString("h\u00e9llo \ud83d\ude00");
        w.writeString(null);
        w.writeList(Arrays.asList("a", "bc"));
        w.writeBytes(new byte[] {1, 2, 3});
        byte[] bytes = w.toByteArray();
        assertArrayEquals(new byte[] {(byte) 0xac, 0x02}, Arrays.copyOf(bytes, 2));
        BinaryMessageWriter r = new BinaryMessageWriter(bytes);
        assertEquals(300, r.readVarint());
        assertEquals(-1, r.readLong());
        assertEquals(-2.5, r.readDouble(), 0);
        assertTrue(r.readBoolean());
        assertEquals("h\u00e9llo \ud83d\ude00", r.readString());
        // The null written above reads back as an empty string.
        assertEquals("", r.readString());
        assertEquals(Arrays.asList("a", "bc"), r.readStringList());
        assertArrayEquals(new byte[] {1, 2, 3}, r.readBytes());
        // Ending exactly at the array's length shows no byte was left unread.
        assertEquals(bytes.length, r.position);
    }

    @Test
    public void sendAndDispatchTellTheMainLooperAndReturnTheReply() {
        BinaryMessageWriter w = MessageDispatcher.newMessage(18, 7);
        w.writeLong(42);
        MessageDispatcher.send(Looper.getMainLooper(), w.toByteArray());
        NativeStandIn.Message sent = NativeStandIn.withTag(18).get(0);
        assertTrue(sent.onMain);
        BinaryMessageWriter fields = sent.fields();
        // newMessage put 7 as the first field after tag 18, ahead of the 42 written here.
        assertEquals(7, fields.readLong());
        assertEquals(42, fields.readLong());

        NativeStandIn.reply(62, new byte[] {1, 2});
        // With a null looper dispatch goes straight off the main thread and returns the reply
        // queued for tag 62.
        assertArrayEquals(new byte[] {1, 2}, MessageDispatcher.dispatch(null, MessageDispatcher.newRequest(62, 1).toBytes()));
        assertFalse(NativeStandIn.withTag(62).get(0).onMain);
    }

    @Test
    public void postWaitsForItsLooperOrGoesAtOnceWithout() {
        MessageDispatcher.post(Looper.getMainLooper(), MessageDispatcher.create(30, 5).toByteArray());
        // Nothing is sent until the main looper runs the posted message.
        assertTrue(NativeStandIn.withTag(30).isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        NativeStandIn.Message posted = NativeStandIn.withTag(30).get(0);
        assertTrue(posted.onMain);
        assertEquals(5, posted.fields().readLong());
        // A null looper sends at once, off the main thread.
        MessageDispatcher.post(null, MessageDispatcher.create(31, 6).toByteArray());
        assertFalse(NativeStandIn.withTag(31).get(0).onMain);
    }
}
