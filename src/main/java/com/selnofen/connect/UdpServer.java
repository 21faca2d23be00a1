/*
 * Phone-side UDP endpoint bound to port 42555. ReceiveThread loops on socket.receive, records each
 * sender's address and port as the reply target, drops packets from this device's own IP and
 * passes the rest to parseMessage. parseMessage switches on the leading 4-byte command: 16129
 * records the first searching device and answers 16130, 16136 delivers a pushed video, and 16137
 * collects history entries into one 10-second batch delivered through the Handler. send starts a
 * SendThread per payload to the last recorded sender. stopServer closes the socket, which ends the
 * receive loop, and clears the device name and any pending batch.
 */
package com.selnofen.connect;

import android.os.Handler;
import android.text.TextUtils;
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

class UdpServer {
    /**
     * PacketBuilder's log calls also use this tag.
     */
    static final String TAG = "UdpBroadCastServer";

    private DatagramSocket socket;
    /**
     * Every received packet overwrites this before the own-address check, so replies go to whoever
     * sent last.
     */
    private InetAddress remoteAddress;
    private int remotePort;
    /**
     * Set by the first 16129 packet; while it is non-null, further searches are ignored until
     * stopServer clears it.
     */
    private String deviceName;
    private ConnectMobileEventListener listener;
    private String localHost;
    /**
     * Bound to the constructing thread's Looper, so the history batch is delivered on that thread
     * rather than on the receive thread.
     */
    private Handler handler;
    private ArrayList<VodInfo> vodHistory;
    /**
     * Set and cleared under the vodHistory lock in parseMessage and its flush; stopServer also
     * resets it.
     */
    private boolean syncScheduled = false;

    public UdpServer() {
        try {
            // If the port cannot be bound, socket stays null and startServer tries again.
            socket = new DatagramSocket(42555);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        handler = new Handler();
        vodHistory = new ArrayList<>();
        localHost = NetUtils.getLocalIpAddress();

    }

    public void setListener(ConnectMobileEventListener listener) {
        this.listener = listener;
    }

    public void startServer() {
        Log.d(TAG, "[startUdpBroadCast]");
        try {
            // stopServer closes the socket, so a restart needs a new one bound to the same port.
            if (socket == null || socket.isClosed()) {
                socket = new DatagramSocket(42555);
            }
            socket.setBroadcast(true);
            new ReceiveThread().start();
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void stopServer() {
        Log.d(TAG, "[stopServer]");
        if (socket != null) {
            socket.close();
        }
        deviceName = null;
        handler.removeCallbacksAndMessages(null);
        syncScheduled = false;
    }

    class ReceiveThread extends Thread {
        @Override
        public void run() {
            // Closing the socket makes receive throw a SocketException, which the catch below
            // logs; the loop then exits on the isClosed check.
            while (socket != null && !socket.isClosed()) {
                try {
                    Log.d(TAG, "[ReceivedThread] received");
                    // A new buffer per datagram, sized for the largest IPv4 UDP payload.
                    byte[] data = new byte[65507];
                    DatagramPacket packet = new DatagramPacket(data, data.length);
                    socket.receive(packet);
                    remoteAddress = packet.getAddress();
                    remotePort = packet.getPort();
                    // Falls back to a fresh lookup when the address was unavailable at
                    // construction.
                    String host = TextUtils.isEmpty(localHost) ? NetUtils.getLocalIpAddress() : localHost;
                    Log.d(TAG, "loacal host:" + host);
                    Log.d(TAG, "server received data:" + new String(packet.getData(), 0, packet.getLength()));
                    // substring(1) drops the slash that InetAddress.toString puts before the
                    // literal address.
                    Log.d(TAG, "client addr:" + remoteAddress.toString().substring(1));
                    Log.d(TAG, "client port:" + remotePort);
                    // ignore packets sent by this device itself
                    if (!TextUtils.isEmpty(host) && !host.equals(remoteAddress.toString().substring(1))) {
                        try {
                            // The copy has the packet's real length, so the length checks see only
                            // received bytes. It is padded with zeros to at least 4 so the command
                            // read never fails; for example a 2-byte datagram becomes 4 bytes.
                            parseMessage(Arrays.copyOf(packet.getData(), Math.max(packet.getLength(), 4)));
                        } catch (IllegalArgumentException e) {
                            Log.w(TAG, "malformed packet: " + e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "[ReceivedThread] end");
        }
    }

    class SendThread extends Thread {

        private byte[] payload;

        public SendThread(byte[] payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            Log.d(TAG, "SendThread");
            try {

                if (payload != null && payload.length > 0) {
                    // Nothing is sent until some packet has been received, since the target comes
                    // from the last sender.
                    if (remoteAddress != null) {
                        DatagramPacket p = new DatagramPacket(payload, payload.length, remoteAddress, remotePort);
                        socket.send(p);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "SendThread end");
        }
    }

    private void parseMessage(byte[] data) {
        Log.d(TAG, "[parse]");
        // The receive loop guarantees at least 4 bytes, so this read stays in range.
        ByteBufferUtil.readInt(0, data);
        Log.d(TAG, "order:" + ByteBufferUtil.lastRead);
        switch (ByteBufferUtil.lastRead) {
            case 16129: // device search broadcast
                if (TextUtils.isEmpty(deviceName)) {
                    try {
                        // Broadcast is turned off once a device is accepted; startServer turns it
                        // on again.
                        socket.setBroadcast(false);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    parseDeviceInfo(data);
                }
                break;
            case 16136: // pushed vod
                // The packet is parsed even without a listener, so malformed data still raises the
                // exception caught in the receive loop.
                VodInfo vodInfo = parseVodInfo(data);
                if (listener != null) {
                    listener.showEvent("收到推送的节目：" + "\n");
                    listener.showEvent("id:" + vodInfo.id + "\n");
                    listener.showEvent("name:" + vodInfo.name + "\n");
                    listener.showEvent("url:" + vodInfo.url + "\n");
                    listener.showEvent("position:" + vodInfo.position + "\n");
                    listener.showEvent("image_url:" + vodInfo.imageUrl + "\n");
                    listener.showEvent("code:" + vodInfo.productCode + "\n");
                    listener.showEvent("sequence:" + vodInfo.sequence + "\n");
                    listener.pushVod(vodInfo);
                }
                break;
            case 16137: // history sync
                VodInfo historyInfo = parseVodInfo(data);
                boolean schedule;
                // The lock is needed because the flush runs on the Handler's thread while this
                // runs on the receive thread.
                synchronized (vodHistory) {
                    vodHistory.add(historyInfo);//接收10秒 的 tv端推送的历史记录
                    // Only the first entry of a batch schedules a flush; for example entries at 0
                    // s, 2 s and 5 s all go out in one callback at 10 s.
                    schedule = !syncScheduled;
                    syncScheduled = true;
                }
                if (schedule) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                ArrayList<VodInfo> synced;
                                synchronized (vodHistory) {
                                    // Copy and clear happen inside the lock, so entries arriving
                                    // while the listener runs start a new batch.
                                    synced = new ArrayList<>(vodHistory);
                                    vodHistory.clear();
                                    syncScheduled = false;
                                }
                                listener.showEvent("同步 观看记录" + "\n");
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
            default:
                break;
        }
    }

    /**
     * Throws unless 4 bytes fit from pos; for example with 10 bytes, pos 6 is the last valid
     * offset and pos 7 throws.
     */
    private static int readIntAt(byte[] data, int pos) {
        if (pos < 0 || pos > data.length - 4) {
            throw new IllegalArgumentException("truncated packet at " + pos);
        }
        ByteBufferUtil.readInt(pos, data);
        return ByteBufferUtil.lastRead;
    }

    /**
     * The length must fit in the bytes after its prefix; for example 20 bytes with the prefix at 4
     * allows up to 12. This also keeps the later arraycopy and new byte[] calls in range.
     */
    private static int readLength(byte[] data, int pos) {
        int length = readIntAt(data, pos);
        if (length < 0 || length > data.length - pos - 4) {
            throw new IllegalArgumentException("invalid field length " + length + " at " + pos);
        }
        return length;
    }

    /**
     * Expects the command, a length, then the URL-encoded name, as buildPacket writes device_name.
     */
    private void parseDeviceInfo(byte[] data) {
        Log.d(TAG, "[parseDeviceInfo]");
        int length = readLength(data, 4);
        byte[] deviceNameBytes = new byte[length];
        System.arraycopy(data, 8, deviceNameBytes, 0, length);
        // Uses the platform default charset, UTF-8 on Android; the bytes are ASCII after URL
        // encoding.
        deviceName = new String(deviceNameBytes);

        try {
            deviceName = URLDecoder.decode(deviceName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The bare 16130 reply goes to the last recorded sender.
        send(PacketBuilder.intToBytes(16130));
        if (listener != null) {
            listener.showEvent("搜索到设备：" + deviceName + "\n");
            listener.showEvent("准备加入设备通知列表...\n");
            listener.getDevices(deviceName);
        }
    }

    /**
     * Fields follow buildPacket's order. For example, with a 3-byte name and a 5-byte URL, the
     * name length sits at 4, the name at 8, the URL length at 11, the URL at 15, the position at
     * 20, the image length at 24 and the image at 28.
     */
    private VodInfo parseVodInfo(byte[] data) {
        Log.d(TAG, "[parseVodInfo]");

        int vodNameLen = readLength(data, 4);
        Log.d(TAG, "name_len:" + vodNameLen);
        byte[] vodNameBytes = new byte[vodNameLen];
        System.arraycopy(data, 8, vodNameBytes, 0, vodNameLen);
        String vodName = new String(vodNameBytes);

        int urlLen = readLength(data, 8 + vodNameLen);
        Log.d(TAG, "url_len:" + urlLen);
        byte[] vodUrlBytes = new byte[urlLen];
        System.arraycopy(data, 12 + vodNameLen, vodUrlBytes, 0, urlLen);
        String vodUrl = new String(vodUrlBytes);

        // Each later offset adds the previous field lengths plus one 4-byte prefix per field
        // before it.
        int position = readIntAt(data, 8 + vodNameLen + 4 + urlLen);
        int imageUrlLen = readLength(data, 8 + vodNameLen + 4 + urlLen + 4);
        Log.d(TAG, "image_url_len:" + imageUrlLen);
        byte[] imageUrlBytes = new byte[imageUrlLen];
        System.arraycopy(data, 8 + vodNameLen + 4 + urlLen + 8, imageUrlBytes, 0, imageUrlLen);
        String vodImageUrl = new String(imageUrlBytes);

        int vodIdLen = readLength(data, 8 + vodNameLen + 4 + urlLen + 8 + imageUrlLen);
        Log.d(TAG, "vod_id_len:" + vodIdLen);
        byte[] vodIdBytes = new byte[vodIdLen];
        System.arraycopy(data, 8 + vodNameLen + 4 + urlLen + 8 + imageUrlLen + 4, vodIdBytes, 0, vodIdLen);
        String vodId = new String(vodIdBytes);
        Log.d(TAG, "vod_id:" + vodId);

        int productCodeLen = readLength(data, 8 + vodNameLen + 4 + urlLen + 8 + imageUrlLen + vodIdLen + 4);
        Log.d(TAG, "code_len:" + productCodeLen);
        byte[] productCodeBytes = new byte[productCodeLen];
        System.arraycopy(data, 8 + vodNameLen + 4 + urlLen + 8 + imageUrlLen + vodIdLen + 8, productCodeBytes, 0, productCodeLen);
        String productCode = new String(productCodeBytes);
        Log.d(TAG, "code:" + productCode);

        // The sequence is the final field that buildPacket writes.
        int sequence = readIntAt(data, 8 + vodNameLen + 4 + urlLen + 8 + imageUrlLen + vodIdLen + 8 + productCodeLen);
        try {
            vodName = URLDecoder.decode(vodName, "utf-8");
            vodUrl = URLDecoder.decode(vodUrl, "utf-8");
            vodImageUrl = URLDecoder.decode(vodImageUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        VodInfo vodInfo = new VodInfo();
        // Placeholders that buildVodPacket writes for empty fields come back as "".
        vodInfo.id = vodId.equals("vod_id_is_null") ? "" : vodId;
        vodInfo.name = vodName.equals("name_is_null") ? "" : vodName;
        vodInfo.url = vodUrl.equals("vod_url_is_null") ? "" : vodUrl;
        vodInfo.position = position;
        vodInfo.imageUrl = vodImageUrl.equals("image_url_is_null") ? "" : vodImageUrl;
        vodInfo.productCode = productCode.equals("code_is_null") ? "" : productCode;
        vodInfo.sequence = sequence;
        return vodInfo;
    }

    /**
     * Returns at once; the datagram is sent on a new SendThread.
     */
    public void send(byte[] payload) {
        Log.d(TAG, "[send]");
        new SendThread(payload).start();
    }
}
