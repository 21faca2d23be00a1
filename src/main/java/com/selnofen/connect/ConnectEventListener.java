/*
 * ConnectTvMan hands these callbacks to UdpClient; they receive status text, pushed videos, synced
 * history and playback and volume commands.
 */
package com.selnofen.connect;

import java.util.ArrayList;

/**
 * TV 端处理消息回掉接口
 */
public interface ConnectEventListener {

    void showEvent(String message);

    void pushVod(VodInfo vodInfo);

    void syncHistory(ArrayList<VodInfo> vodHistory);

    void forward();

    void backward();

    void volumeIncrease();

    void volumeDecrease();
}
