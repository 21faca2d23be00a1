/*
 * Walks through both sides of the connection in one JVM, printing every callback: the phone starts
 * broadcasting, the TV searches, then programmes, remote keys and history syncs cross over before
 * both close. Real sleeps give the receive threads time to take in the UDP packets. Idling
 * Robolectric's main looper moves its fake clock forward, which is what lets delayed work such as
 * the ten-second history sync and the later server stop actually run.
 */
package com.selnofen.connect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/**
 * The example: the phone app's and the TV app's part, each call once, under Robolectric.
 * Run it with {@code mvn -B test -Dtest=ConnectExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {

    /** Prints what the library hands an app, with the app's name in front. */
    static class Printer implements ConnectEventListener, ConnectMobileEventListener {
        private final String app;

        Printer(String app) { this.app = app; }

        /**
         * Messages are trimmed because some events end in a newline, such as the TV's connect
         * message.
         */
        private void print(String what) { System.out.println(app + ": " + what.trim()); }

        public void showEvent(String message) { print(message); }
        public void getDevices(String device) { print("found device " + device); }
        public void pushVod(VodInfo vodInfo) { print("pushVod " + vodInfo.name); }
        public void syncHistory(ArrayList<VodInfo> vodHistory) { print("syncHistory of " + vodHistory.size()); }
        public void forward() { print("forward"); }
        public void backward() { print("backward"); }
        public void volumeIncrease() { print("volume up"); }
        public void volumeDecrease() { print("volume down"); }
    }

    private static VodInfo programme(String name, int sequence) {
        VodInfo vod = new VodInfo();
        vod.name = name;
        // The space in the query and an ampersand in the name exercise the escaping on the wire;
        // position grows with sequence, so sequence 2 gives 120.
        vod.url = "http://vod.example/play?id=" + sequence + "&q=a b";
        vod.imageUrl = "http://img.example/" + sequence + ".jpg";
        vod.id = "id" + sequence;
        vod.productCode = "P" + sequence;
        vod.position = 60 * sequence;
        vod.sequence = sequence;
        return vod;
    }

    /** Lets the UDP packets of the last step arrive. */
    private static void pause() throws InterruptedException {
        Thread.sleep(300);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void run() throws Exception {
        // Points discovery at loopback so the phone and TV in this one process find each other.
        System.setProperty("connect.broadcast.address", "127.0.0.1");
        ConnectMobileMan phone = new ConnectMobileMan(new Printer("phone"));
        ConnectTvMan tv = new ConnectTvMan(new Printer("TV"));

        phone.startUdpBroadCast();
        tv.searchUdpBroadCast();
        pause();

        phone.pushToTv(programme("第一集 & more", 1));
        pause();
        tv.pushToMobile(programme("电视 节目", 2));
        pause();

        phone.forward();
        pause();
        phone.backward();
        pause();
        phone.volumeIncrease();
        pause();
        phone.volumeDecrease();
        pause();

        phone.syncMobileHistory(programme("手机 记录", 3));
        tv.syncTvHistory(programme("电视 记录", 4));
        pause();
        // Ten seconds of looper time let both queued history syncs fire.
        idle(Duration.ofSeconds(10));

        phone.close();
        pause();
        // Half a second of looper time lets the phone's delayed server stop run before the TV
        // closes.
        idle(Duration.ofMillis(500));
        tv.close();
    }
}
