/*
 * TV-side facade over UdpClient, which receives the listener. searchUdpBroadCast sends a 16129
 * packet carrying the URL-encoded device name through client.search. The push and sync methods
 * send 16136 and 16137 video packets through client.send, and close stops the client.
 */
package com.selnofen.connect;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * 将udpClient对外暴露，并实现接口对应功能
 */
public class ConnectTvMan {

    private UdpClient client;

    public ConnectTvMan(ConnectEventListener listener) {

        client = new UdpClient();
        client.setListener(listener);
    }

    /**
     * 处理广播，搜索，发现自己
     * UDP服务
     */
    public void searchUdpBroadCast() {

        Log.d("ConnectTvMan", "搜索广播...");
        String deviceName = NetUtils.getDeviceName();
        try {
            // Encoding keeps the name ASCII, so writeString adds no escapes;
            // UdpServer.parseDeviceInfo decodes it back.
            deviceName = URLEncoder.encode(deviceName, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HashMap<String, Object> devNameMap = new HashMap<>();
        devNameMap.put("device_name", deviceName);
        client.search(PacketBuilder.buildPacket(16129, devNameMap));
    }

    /**
     * 给所有设备（手机端），推送消息
     */
    public void pushToMobile(VodInfo vodInfo) {

        client.send(PacketBuilder.buildVodPacket(16136, vodInfo));
    }

    public void syncTvHistory(VodInfo vodInfo) {
        client.send(PacketBuilder.buildVodPacket(16137, vodInfo));
    }

    /**
     * Close the client
     */
    public void close() {

        if (client != null) {
            client.stop();
        }
    }
}
