/*
 * Joins a phone and a TV instance over loopback under Robolectric and checks discovery, pushes
 * both ways, remote keys, batched history sync, closing, malformed packets and the exact byte
 * layout. Listener callbacks land in a Recorder's queues, which the test drains with timed polls.
 * Work on receive threads needs real waiting, while delayed work on the main looper only runs when
 * the test moves the paused clock with idleFor. Each test gets fresh instances from setUp and ends
 * by closing both and waiting for ports 42555 (phone) and 41555 (TV) to come free, so the next
 * test can bind them again.
 */
package com.selnofen.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone and the TV in one JVM, talking over loopback as the two apps join them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /** Records what the library hands an app's listener. */
    static class Recorder implements ConnectEventListener, ConnectMobileEventListener {
        /**
         * Every callback except pushVod and syncHistory lands here as text, and device reports get
         * a "device " prefix, so await can pick out one kind by its prefix.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final BlockingQueue<VodInfo> vods = new LinkedBlockingQueue<>();
        /**
         * Each batch is copied, so the record keeps the items as they were at the call.
         */
        final List<List<VodInfo>> histories = new ArrayList<>();
        /** Runs once, inside the library's walk through a history batch. */
        Callable<?> duringHistory;

        public void showEvent(String message) {
            events.add(message);
            // Only messages starting with "id:" trigger the hook, since those come while a batch
            // is walked. The field is cleared before the call, so events raised inside it don't
            // run it again. Any exception becomes an AssertionError so that it fails the test from
            // inside the callback.
            if (duringHistory != null && message.startsWith("id:")) {
                Callable<?> run = duringHistory;
                duringHistory = null;
                try {
                    run.call();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        public void getDevices(String device) { events.add("device " + device); }
        public void pushVod(VodInfo vodInfo) { vods.add(vodInfo); }
        public void syncHistory(ArrayList<VodInfo> vodHistory) { histories.add(new ArrayList<>(vodHistory)); }
        public void forward() { events.add("forward"); }
        public void backward() { events.add("backward"); }
        public void volumeIncrease() { events.add("volumeIncrease"); }
        public void volumeDecrease() { events.add("volumeDecrease"); }

        /**
         * Events before the first match are consumed and lost, so tests must await things in the
         * order they happen; each poll waits up to five seconds, and one timeout fails with the
         * prefix named.
         */
        String await(String prefix) throws InterruptedException {
            for (String event; (event = events.poll(5, TimeUnit.SECONDS)) != null; ) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            throw new AssertionError("no event " + prefix);
        }

        VodInfo awaitVod() throws InterruptedException {
            VodInfo vod = vods.poll(5, TimeUnit.SECONDS);
            assertNotNull("no programme arrived", vod);
            return vod;
        }
    }

    private final Recorder phoneEvents = new Recorder();
    private final Recorder tvEvents = new Recorder();
    private ConnectMobileMan phone;
    private ConnectTvMan tv;

    @Before
    public void setUp() {
        // Both instances exist before any test body runs, so the TV already holds port 41555 when
        // a test starts.
        System.setProperty("connect.broadcast.address", "127.0.0.1");
        phone = new ConnectMobileMan(phoneEvents);
        tv = new ConnectTvMan(tvEvents);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (phone != null) {
            phone.close();
        }
        tv.close();
        // Lets the delayed server stops queued on the main looper run before the ports are probed;
        // the probe results are not checked here.
        idle(1000);
        portFreedSoon(42555);
        portFreedSoon(41555);
    }

    private void connect() throws InterruptedException {
        phone.startUdpBroadCast();
        tv.searchUdpBroadCast();
        // Both sides must have seen each other before a test sends anything: the phone's device
        // report first, then the TV's connect message.
        phoneEvents.await("device ");
        tvEvents.await("有设备接入");
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until a receive thread has scheduled the history sync on the main looper. */
    private static void awaitSyncScheduled() throws InterruptedException {
        // Polls every 20 ms for up to five seconds while the main looper has nothing queued; a
        // non-zero next task time means the sync is posted, so later idleFor calls count from that
        // point.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero(); i++) {
            Thread.sleep(20);
        }
    }

    private static boolean portFree(int port) {
        // Binding the port is the probe: success means nobody holds it, and try-with-resources
        // releases it straight away.
        try (DatagramSocket socket = new DatagramSocket(port)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /** A closed socket lets go of its port once its blocked receive thread wakes. */
    private static boolean portFreedSoon(int port) throws InterruptedException {
        // Up to 100 tries 20 ms apart, about two seconds, with one final probe deciding the
        // result.
        for (int i = 0; i < 100 && !portFree(port); i++) {
            Thread.sleep(20);
        }
        return portFree(port);
    }

    private static VodInfo vod(String name, int sequence) {
        VodInfo vod = new VodInfo();
        vod.name = name;
        vod.url = "http://vod.example/play?id=7&q=a b";
        vod.imageUrl = "http://img.example/p 1.jpg";
        vod.id = "id" + sequence;
        vod.productCode = "P" + sequence;
        // With position 1200 plus sequence, sequence 9 gives 1209, the value the wire layout test
        // expects.
        vod.position = 1200 + sequence;
        vod.sequence = sequence;
        return vod;
    }

    private static String fields(VodInfo vod) {
        // All seven fields joined with '|' let one assertEquals compare a whole programme; null
        // would print as "null", so an empty name with defaults elsewhere reads "|||||0|0" only if
        // nulls arrive as empty strings.
        return vod.name + "|" + vod.url + "|" + vod.imageUrl + "|" + vod.id + "|" + vod.productCode
                + "|" + vod.position + "|" + vod.sequence;
    }

    @Test
    public void discoveryFindsTheTvByNameAndAddsThePhone() throws Exception {
        phone.startUdpBroadCast();
        tv.searchUdpBroadCast();
        assertEquals("device " + Build.MODEL, phoneEvents.await("device "));
        assertEquals("有设备接入127.0.0.1\n", tvEvents.await("有设备接入"));

        // a phone made while the port is taken closes cleanly, and starts once the port is free
        Recorder secondEvents = new Recorder();
        ConnectMobileMan second = new ConnectMobileMan(secondEvents);
        second.close();
        phone.close();
        phone = second;
        // The first phone still held 42555 when the second was made; after both close, 500 ms of
        // looper time runs the delayed stop so the port frees and the second can start on it.
        idle(500);
        assertTrue(portFreedSoon(42555));
        second.startUdpBroadCast();
        tv.searchUdpBroadCast();
        assertEquals("device " + Build.MODEL, secondEvents.await("device "));
    }

    @Test
    public void phonePushesAProgrammeWithEveryFieldIntact() throws Exception {
        connect();
        VodInfo sent = vod("中文 节目 & more", 3);
        phone.pushToTv(sent);
        assertEquals(fields(sent), fields(tvEvents.awaitVod()));

        // ids and codes travel escaped; URLs whose encoded forms outgrow a kilobyte travel whole
        VodInfo large = vod("长", 4);
        large.id = "节目4";
        large.productCode = "码4";
        large.url = "http://vod.example/" + "a/".repeat(600);
        phone.pushToTv(large);
        // These values are set only after the push, so they change just the expected side: the id
        // and product code are expected back as backslash-u escape text, while the name and the
        // 1200-character URL come back as sent.
        large.id = "\\u8282\\u76EE4";
        large.productCode = "\\u78014";
        assertEquals(fields(large), fields(tvEvents.awaitVod()));
    }

    @Test
    public void phoneKeysReachTheTvListener() throws Exception {
        connect();
        phone.forward();
        tvEvents.await("forward");
        phone.backward();
        tvEvents.await("backward");
        phone.volumeIncrease();
        tvEvents.await("volumeIncrease");
        phone.volumeDecrease();
        tvEvents.await("volumeDecrease");
    }

    @Test
    public void phoneHistoryReachesTheTvOnceTenSecondsAfterTheFirstItem() throws Exception {
        connect();
        for (int i = 1; i <= 3; i++) {
            phone.syncMobileHistory(vod("记录" + i, i));
        }
        awaitSyncScheduled();
        // The real sleep lets items 2 and 3 arrive while the paused clock stands still, so 9999 ms
        // shows nothing fires early and 1 ms more reaches exactly ten seconds after the first item
        // was posted.
        Thread.sleep(500);
        idle(9999);
        assertTrue(tvEvents.histories.isEmpty());
        idle(1);
        assertEquals(1, tvEvents.histories.size());
        List<String> got = new ArrayList<>();
        for (VodInfo vod : tvEvents.histories.get(0)) {
            got.add(fields(vod));
        }
        // Order within a batch is not asserted, so both sides are compared sorted.
        got.sort(null);
        assertEquals(List.of(fields(vod("记录1", 1)), fields(vod("记录2", 2)), fields(vod("记录3", 3))), got);

        // the next sync brings only what came after the last one
        phone.syncMobileHistory(vod("记录4", 4));
        awaitSyncScheduled();
        // The whole ten seconds at once: the second batch must hold item 4 alone, with nothing
        // left over from the first.
        idle(10000);
        assertEquals(2, tvEvents.histories.size());
        assertEquals(1, tvEvents.histories.get(1).size());
        assertEquals(fields(vod("记录4", 4)), fields(tvEvents.histories.get(1).get(0)));
    }

    @Test
    public void tvPushesAProgrammeToThePhone() throws Exception {
        connect();
        VodInfo sent = vod("电视 节目", 5);
        tv.pushToMobile(sent);
        assertEquals(fields(sent), fields(phoneEvents.awaitVod()));
    }

    @Test
    public void tvHistoryReachesThePhoneAfterTenSeconds() throws Exception {
        connect();
        tv.syncTvHistory(vod("历史", 6));
        awaitSyncScheduled();
        idle(9999);
        assertTrue(phoneEvents.histories.isEmpty());
        idle(1);
        assertEquals(1, phoneEvents.histories.size());
        assertEquals(fields(vod("历史", 6)), fields(phoneEvents.histories.get(0).get(0)));

        // an item that arrives while the phone's listener goes through a batch comes in the next one
        tv.syncTvHistory(vod("历史", 7));
        phoneEvents.duringHistory = () -> {
            tv.syncTvHistory(vod("历史", 8));
            awaitSyncScheduled();
            return null;
        };
        // Item 7 is posted here; item 8 is synced from inside the listener while batch two is
        // being walked, and its own wait runs inside that callback.
        awaitSyncScheduled();
        idle(10000);
        assertEquals(2, phoneEvents.histories.size());
        assertEquals(1, phoneEvents.histories.get(1).size());
        assertEquals(fields(vod("历史", 7)), fields(phoneEvents.histories.get(1).get(0)));
        // Item 8 was left out of batch two, so another ten seconds bring it as batch three on its
        // own.
        idle(10000);
        assertEquals(3, phoneEvents.histories.size());
        assertEquals(1, phoneEvents.histories.get(2).size());
        assertEquals(fields(vod("历史", 8)), fields(phoneEvents.histories.get(2).get(0)));
    }

    @Test
    public void phoneLeavingIsRemovedByTheTvAndStopsItsServerLater() throws Exception {
        connect();
        tv.syncTvHistory(vod("历史", 9));
        awaitSyncScheduled();
        phone.close();
        assertEquals("移除设备：127.0.0.1\n", tvEvents.await("移除设备："));
        // The TV reports the removal at once, but the phone's server keeps 42555 until 500 ms of
        // looper time run its delayed stop.
        assertFalse(portFree(42555));
        idle(500);
        assertTrue(portFreedSoon(42555));

        // started again within the ten seconds, the phone still gets the TV's history
        connect();
        tv.syncTvHistory(vod("历史", 10));
        awaitSyncScheduled();
        idle(10000);
        assertEquals(1, phoneEvents.histories.size());
        List<VodInfo> synced = phoneEvents.histories.get(0);
        // Only the last item is checked, since the batch may also carry item 9, which was synced
        // before the phone left.
        assertEquals(fields(vod("历史", 10)), fields(synced.get(synced.size() - 1)));
    }

    @Test
    public void tvCloseFreesItsPort() throws Exception {
        // Nothing has run yet, so this shows the TV binds its port when it is constructed.
        assertFalse(portFree(41555));
        tv.close();
        assertTrue(portFreedSoon(41555));
    }

    @Test
    public void emptyAndNullFieldsArriveAsEmptyStringsBothWays() throws Exception {
        connect();
        VodInfo empty = new VodInfo();
        empty.name = "";
        phone.pushToTv(empty);
        // The name was empty and the other strings null; both arrive as empty strings, and the
        // numbers keep their default 0.
        assertEquals("|||||0|0", fields(tvEvents.awaitVod()));
        tv.pushToMobile(empty);
        assertEquals("|||||0|0", fields(phoneEvents.awaitVod()));
    }

    @Test
    public void cutShortAndUnknownPacketsAreDroppedAndReceiversGoOn() throws Exception {
        connect();
        // The first packet claims a 2000-byte string and carries none; the second pairs another
        // type code with a length of -1; the third holds only an unknown type code.
        byte[] cutShort = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(16136).putInt(2000).array();
        byte[] cutShortHistory = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(16137).putInt(-1).array();
        byte[] unknown = PacketBuilder.intToBytes(99999);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket raw = new DatagramSocket(0, loopback)) {
            for (byte[] data : List.of(cutShort, cutShortHistory, unknown)) {
                raw.send(new DatagramPacket(data, data.length, loopback, 41555));
            }
            // A key that arrives after the bad packets shows that the TV's receiver kept running.
            phone.forward();
            tvEvents.await("forward");
            for (byte[] data : List.of(cutShort, unknown)) {
                raw.send(new DatagramPacket(data, data.length, loopback, 42555));
            }
            tv.pushToMobile(vod("after", 8));
            assertEquals(fields(vod("after", 8)), fields(phoneEvents.awaitVod()));
        }
        // None of the broken packets produced a programme on the TV.
        assertTrue(tvEvents.vods.isEmpty());
    }

    @Test
    public void buildingPacketsWhileTheTvParsesKeepsEveryValue() throws Exception {
        connect();
        // All 100 pushes go out without waiting, so building overlaps parsing; each arrival is
        // checked against the values its own sequence implies, which makes fields mixed between
        // packets show up in any order.
        for (int i = 0; i < 100; i++) {
            phone.pushToTv(vod("节目" + i, i));
        }
        for (int i = 0; i < 100; i++) {
            VodInfo got = tvEvents.awaitVod();
            assertEquals(fields(vod("节目" + got.sequence, got.sequence)), fields(got));
        }
    }

    @Test
    public void wireLayoutIsLittleEndianWithLengthPrefixedEscapedStrings() {
        VodInfo vod = vod("a b", 9);
        vod.url = "u";
        vod.imageUrl = "i";
        // Little-endian ints throughout: type, then each string as a length and its escaped bytes,
        // with position 1209 after the URL and sequence last; 4+4+3+4+1+4+4+1+4+3+4+2+4 gives the
        // 42 bytes.
        ByteBuffer expected = ByteBuffer.allocate(42).order(ByteOrder.LITTLE_ENDIAN).putInt(16136)
                .putInt(3).put("a+b".getBytes()).putInt(1).put((byte) 'u').putInt(1209)
                .putInt(1).put((byte) 'i').putInt(3).put("id9".getBytes()).putInt(2).put("P9".getBytes())
                .putInt(9);
        assertArrayEquals(expected.array(), PacketBuilder.buildVodPacket(16136, vod));

        byte[] dest = new byte[12];
        // The return value is the next offset: a 4-byte length of 6 plus the six ASCII characters
        // of the escape makes 10, and the last two bytes of dest stay untouched.
        assertEquals(10, ByteBufferUtil.writeString(dest, 0, "é"));
        assertArrayEquals(new byte[] {6, 0, 0, 0, '\\', 'u', '0', '0', 'E', '9', 0, 0}, dest);
    }
}
