/*
 * Runs a UDP link with other devices: one socket bound to port 41555 is shared by a receive loop,
 * a periodic broadcast loop and one-shot unicast sends, each on its own thread. Each received
 * datagram is routed by the int in its first four bytes. That int either updates the list of known
 * device addresses that send() targets, or leads to a program record or playback command being
 * decoded and passed to the listener. History records are batched and handed over later on the
 * Handler's thread, so listener callbacks arrive on two different threads. Closing the socket
 * through stop() ends the loops.
 */
package com.selnofen.connect;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance owns the fixed local port, so a second instance in the same process would fail to
 * bind it.
 */
class UdpClient {

    /**
     * Every callback site checks for null, so events that arrive before setListener are dropped,
     * though device list changes still happen.
     */
    private ConnectEventListener listener;
    private DatagramSocket socket;
    /**
     * Sender of the latest datagram, written by the receive thread just before parse runs on that
     * same thread, so the add and remove cases see the address of the packet being handled.
     */
    private InetAddress serverAddress;
    /**
     * Copy-on-write lets SendThread iterate while the receive thread adds or removes addresses
     * without a ConcurrentModificationException; each send walks a snapshot.
     */
    private List<InetAddress> deviceAddresses;
    private Handler handler;
    /**
     * Records waiting for the delayed delivery; guarded by its own monitor because the receive
     * thread adds and the Handler thread drains.
     */
    private ArrayList<VodInfo> history;
    /**
     * True while one delayed delivery is posted; read and written only inside
     * synchronized(history).
     */
    private boolean syncScheduled = false;

    public UdpClient() {
        try {
            // If binding fails, the exception is only printed and socket stays null; the receive
            // and search loops then exit at once and no device is ever added.
            socket = new DatagramSocket(41555);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        deviceAddresses = new CopyOnWriteArrayList<>();

        new ReceiveThread().start();

        // The no-argument Handler attaches to the calling thread's Looper, so the constructor must
        // run on a thread that has one; history delivery runs there.
        handler = new Handler();
        history = new ArrayList<>();
    }

    public void setListener(ConnectEventListener listener) {
        this.listener = listener;
    }

    public void search(byte[] data) {
        Log.d("UdpClient", "[search]");
        // Each call starts another broadcasting thread, so calling it twice sends two broadcasts
        // per period.
        new SearchThread(data).start();
    }

    public void send(byte[] data) {
        Log.d("UdpClient", "[send]");
        // Sends only to addresses learned from incoming packets; with none known nothing goes out.
        new SendThread(data).start();
    }

    public void stop() {
        Log.d("UdpClient", "[stop]");
        if (socket != null) {
            // Closing makes a blocked receive throw, which ends the receive loop; the search loop
            // notices only after its current sleep, up to 30 seconds, and an already posted
            // history delivery still runs.
            socket.close();
        }
    }

    class ReceiveThread extends Thread {
        public void run() {
            // The loop ends on socket state, not on errors: an IOException from one receive is
            // printed and the next pass tries again.
            while (socket != null && !socket.isClosed()) {
                try {
                    Log.d("UdpClient", "[ReceivedThread] received");
                    // 65507 is the largest UDP payload over IPv4, so no datagram is truncated; a
                    // fresh buffer each pass keeps bytes past the packet zero.
                    byte[] buffer = new byte[65507];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);

                    serverAddress = packet.getAddress();
                    Log.d("UdpClient", "server received data:" + new String(packet.getData(), 0, packet.getLength()));
                    // InetAddress.toString() on an address without a host name gives "/a.b.c.d",
                    // and substring(1) drops the slash.
                    Log.d("UdpClient", "server addr:" + packet.getAddress().toString().substring(1));
                    Log.d("UdpClient", "server port:" + packet.getPort());

                    // Copying at least four bytes lets the order be read from a short packet: a
                    // 2-byte datagram becomes those two bytes plus two zeros from the fresh
                    // buffer. Longer packets are cut to their real length, so parseVodInfo's
                    // bounds checks see only received bytes.
                    parse(Arrays.copyOf(packet.getData(), Math.max(packet.getLength(), 4)));


                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d("UdpClient", "[ReceivedThread] end");

        }

    }

    // Broadcasts the search packet every 30 seconds until the socket is closed.
    class SearchThread extends Thread {

        private byte[] data;

        public SearchThread(byte[] data) {
            this.data = data;
        }

        public void run() {
            while (socket != null && !socket.isClosed()) {

                Log.d("UdpClient", "SearchThread");
                try {
                    if (data != null && data.length > 0) {
                        // The target comes from the connect.broadcast.address system property,
                        // else the limited broadcast address; it is resolved on every pass, so a
                        // changed property applies next round.
                        InetAddress address = InetAddress.getByName(System.getProperty("connect.broadcast.address", "255.255.255.255"));
                        // Peers are addressed on 42555 while this socket receives on 41555, so
                        // their replies reach the receive loop.
                        DatagramPacket packet = new DatagramPacket(data, data.length, address, 42555);
                        socket.send(packet);
                    }

                    // The sleep is outside the data check, so a thread started with null or empty
                    // data keeps waking each period without sending until the socket closes.
                    Thread.sleep(30000);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // An interrupt only cuts this sleep short; the loop continues.
                    e.printStackTrace();
                }
            }

            Log.d("UdpClient", "SearchThread end");
        }
    }

    class SendThread extends Thread {

        private byte[] data;

        public SendThread(byte[] data) {
            this.data = data;
        }

        public void run() {

            Log.d("UdpClient", "SendThread");
            try {
                if (data != null && data.length > 0) {

                    // Any IOException leaves the loop, so addresses after a failing one get
                    // nothing from this call.
                    for (InetAddress address : deviceAddresses) {

                        DatagramPacket packet = new DatagramPacket(data, data.length, address, 42555);
                        socket.send(packet);
                    }

                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Log.d("UdpClient", "SendThread end");
        }

    }

    private void parse(byte[] data) {
        Log.d("UdpClient", "[parse]");

        // readInt stores the decoded value in ByteBufferUtil.lastRead
        ByteBufferUtil.readInt(0, data);
        // Values matching no case leave the packet ignored.
        int order = ByteBufferUtil.lastRead;

        Log.d("UdpClient", "order:" + order);
        switch (order) {

            case 16130:


                // Checked first so a device announcing itself repeatedly is listed once and gets
                // each send once.
                if (!deviceAddresses.contains(serverAddress)) {
                    deviceAddresses.add(serverAddress);
                }
                if (listener != null) {
                    listener.showEvent("有设备接入" + serverAddress.toString().substring(1) + "\n");
                    listener.showEvent("加入设备通知列表\n");
                }

                break;

            case 16131:
                if (listener != null) {
                    listener.showEvent("移除设备：" + serverAddress.toString().substring(1) + "\n");
                }
                // Removing an address that was never added does nothing.
                deviceAddresses.remove(serverAddress);
                break;

            case 16136: {

                // A truncated or malformed record gives null and the packet is dropped with no
                // event.
                VodInfo info = parseVodInfo(data);
                if (info == null) {
                    break;
                }
                if (listener != null) {
                    listener.showEvent("收到推送的节目：\n");
                    listener.showEvent("id:" + info.id + "\n");
                    listener.showEvent("name:" + info.name + "\n");
                    listener.showEvent("url:" + info.url + "\n");
                    listener.showEvent("position:" + info.position + "\n");
                    listener.showEvent("image_url:" + info.imageUrl + "\n");
                    listener.showEvent("code:" + info.productCode + "\n");
                    listener.showEvent("sequence:" + info.sequence + "\n");
                    // Unlike history, a pushed program reaches the listener immediately, on the
                    // receive thread.
                    listener.pushVod(info);
                }

                break;
            }

            case 16137: {

                VodInfo info = parseVodInfo(data);
                if (info == null) {
                    break;
                }
                boolean schedule;
                synchronized (history) {
                    history.add(info);
                    // Only the first record of a window schedules a delivery; later ones join the
                    // list the pending delivery will drain.
                    schedule = !syncScheduled;
                    syncScheduled = true;
                }

                // Collect history entries for 10 seconds, then deliver them at once.
                if (schedule) {
                    // Runs on the Handler's Looper thread, not the receive thread. Example:
                    // records at 0s, 3s and 9s are delivered together at 10s; a record at 11s
                    // starts a new window.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                ArrayList<VodInfo> synced;
                                synchronized (history) {
                                    // Copying and clearing under the lock, then calling the
                                    // listener outside it, keeps the receive thread from waiting
                                    // on listener code; records arriving during the callbacks
                                    // start a fresh window because syncScheduled is already false.
                                    synced = new ArrayList<>(history);
                                    history.clear();
                                    syncScheduled = false;
                                }
                                listener.showEvent("同步 观看记录\n");
                                for (VodInfo vodInfo : synced) {
                                    listener.showEvent("id:" + vodInfo.id + "\n");
                                    listener.showEvent("name:" + vodInfo.name + "\n");
                                    listener.showEvent("url:" + vodInfo.url + "\n");
                                    listener.showEvent("position:" + vodInfo.position + "\n");
                                    listener.showEvent("image_url:" + vodInfo.imageUrl + "\n");
                                    listener.showEvent("code:" + vodInfo.productCode + "\n");
                                    listener.showEvent("sequence:" + vodInfo.sequence + "\n");
                                }
                                listener.syncHistory(synced);
                            }
                        }
                    }, 10000);

                }

                break;
            }

            // These four command values carry no payload: only the order is used, and the matching
            // listener action runs on the receive thread.
            case 16147:
                if (listener != null) {
                    listener.showEvent("调小音量\n");
                    listener.volumeDecrease();
                }
                break;
            case 16146:
                if (listener != null) {
                    listener.showEvent("调大音量\n");
                    listener.volumeIncrease();
                }
                break;
            case 16145:
                if (listener != null) {
                    listener.showEvent("快退\n");
                    listener.backward();
                }
                break;
            case 16144:
                if (listener != null) {
                    listener.showEvent("快进\n");
                    listener.forward();
                }
                break;
        }

    }

    // Layout after the 4-byte order: length-prefixed name and url, position,
    // length-prefixed image url, vod id and code, then sequence.
    private VodInfo parseVodInfo(byte[] data) {
        Log.d("UdpClient", "[parseVodInfo]");
        // Reading starts after the order int that parse already consumed.
        int index = 4;

        // Every read is preceded by a bounds check, so a short or inconsistent datagram yields
        // null instead of an exception. Example: at index 8 in a 10-byte array, a length of 5
        // fails because 5 > 10 - 8.
        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int name_len = ByteBufferUtil.lastRead;
        index += 4;
        Log.d("UdpClient", "name_len:" + name_len);

        if (!inBounds(data, index, name_len)) {
            return null;
        }
        byte[] name_bytes = new byte[name_len];
        System.arraycopy(data, index, name_bytes, 0, name_len);
        index += name_len;
        // Bytes become text with the platform default charset; name, url and image url are then
        // URL-decoded as UTF-8 below.
        String name = new String(name_bytes);

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int url_len = ByteBufferUtil.lastRead;
        index += 4;
        Log.d("UdpClient", "url_len:" + url_len);

        if (!inBounds(data, index, url_len)) {
            return null;
        }
        byte[] url_bytes = new byte[url_len];
        System.arraycopy(data, index, url_bytes, 0, url_len);
        index += url_len;
        String url = new String(url_bytes);

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int position = ByteBufferUtil.lastRead;
        index += 4;

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int image_url_len = ByteBufferUtil.lastRead;
        index += 4;
        Log.d("UdpClient", "image_url_len:" + image_url_len);

        if (!inBounds(data, index, image_url_len)) {
            return null;
        }
        byte[] image_url_bytes = new byte[image_url_len];
        System.arraycopy(data, index, image_url_bytes, 0, image_url_len);
        index += image_url_len;
        String image_url = new String(image_url_bytes);

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int vod_id_len = ByteBufferUtil.lastRead;
        index += 4;
        Log.d("UdpClient", "vod_id_len:" + vod_id_len);

        if (!inBounds(data, index, vod_id_len)) {
            return null;
        }
        byte[] vod_id_bytes = new byte[vod_id_len];
        System.arraycopy(data, index, vod_id_bytes, 0, vod_id_len);
        index += vod_id_len;
        String vod_id = new String(vod_id_bytes);
        Log.d("UdpClient", "vod_id:" + vod_id);

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        int code_len = ByteBufferUtil.lastRead;
        index += 4;
        Log.d("UdpClient", "code_len:" + code_len);

        if (!inBounds(data, index, code_len)) {
            return null;
        }
        byte[] code_bytes = new byte[code_len];
        System.arraycopy(data, index, code_bytes, 0, code_len);
        index += code_len;
        String code = new String(code_bytes);
        Log.d("UdpClient", "code:" + code);

        if (!inBounds(data, index, 4)) {
            return null;
        }
        ByteBufferUtil.readInt(index, data);
        // Sequence is the last field; index is not advanced and any trailing bytes are ignored.
        int sequence = ByteBufferUtil.lastRead;

        try {
            // URL decoding also turns '+' into a space; id and code are not URL-decoded.
            name = URLDecoder.decode(name, "utf-8");
            url = URLDecoder.decode(url, "utf-8");
            image_url = URLDecoder.decode(image_url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        VodInfo info = new VodInfo();
        // Each sentinel string marks an empty field and maps to "", compared after decoding.
        info.id = vod_id.equals("vod_id_is_null") ? "" : vod_id;
        info.name = name.equals("name_is_null") ? "" : name;
        info.url = url.equals("vod_url_is_null") ? "" : url;
        info.position = position;
        info.imageUrl = image_url.equals("image_url_is_null") ? "" : image_url;
        info.productCode = code.equals("code_is_null") ? "" : code;
        info.sequence = sequence;

        return info;
    }

    /**
     * Rejects negative values and compares length with the remaining space instead of computing
     * index + length, which could overflow: index 8 with length Integer.MAX_VALUE would wrap
     * negative, but here it is compared with data.length - 8 and fails.
     */
    private static boolean inBounds(byte[] data, int index, int length) {
        return index >= 0 && length >= 0 && index <= data.length && length <= data.length - index;
    }
}
