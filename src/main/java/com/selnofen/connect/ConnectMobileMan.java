/*
 * Phone-side facade: the constructor creates a UdpServer and a Handler, and startUdpBroadCast
 * starts the server's receive loop. Every action builds a packet with PacketBuilder and passes it
 * to server.send, which sends to whichever address last sent to the server. close notifies the
 * peer with a bare 16131 command and stops the server half a second later.
 */
package com.selnofen.connect;

import android.os.Handler;
import android.util.Log;

/**
 * 移动端的类，处理广播服务器的开启、关闭和发送消息
 */
public class ConnectMobileMan {

    private UdpServer server;
    private ConnectMobileEventListener listener;
    private Handler handler;

    public ConnectMobileMan(ConnectMobileEventListener listener) {

        server = new UdpServer();
        server.setListener(listener);
        this.listener = listener;
        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one.
        handler = new Handler();
    }

    /**
     * 主动的发起广播服务，手机端作为 UDP 服务端
     */
    public void startUdpBroadCast() {
        Log.d("ConnectMobileMan", "开启广播服务...");
        server.startServer();
    }

    /**
     * 给电视推送节目
     */
    public void pushToTv(VodInfo vodInfo) {

        server.send(PacketBuilder.buildVodPacket(16136, vodInfo));
    }

    public void syncMobileHistory(VodInfo vodInfo) {

        server.send(PacketBuilder.buildVodPacket(16137, vodInfo));
    }

    /**
     * 消息 msg：快进
     */
    public void forward() {

        // A null map makes a packet of only the 4-byte command.
        server.send(PacketBuilder.buildPacket(16144, null));
    }

    /**
     * 消息 msg：快退
     */
    public void backward() {

        server.send(PacketBuilder.buildPacket(16145, null));
    }

    /**
     * 消息 msg：音量加
     */
    public void volumeIncrease() {

        server.send(PacketBuilder.buildPacket(16146, null));
    }

    /**
     * 消息 msg：音量减
     */
    public void volumeDecrease() {

        server.send(PacketBuilder.buildPacket(16147, null));
    }

    /**
     * Close the server
     */
    public void close() {

        if (server != null) {
            server.send(PacketBuilder.intToBytes(16131));
            listener.showEvent("通知tv端，移除我，不用在和我通信了" + "\n");
            // The delay lets the asynchronous send go out before stopServer closes the socket.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    server.stopServer();
                }
            }, 500);
        }
    }
}
