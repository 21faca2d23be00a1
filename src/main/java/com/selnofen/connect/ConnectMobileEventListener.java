/*
 * UdpServer calls these on the phone side for status text, a discovered device's name, a pushed
 * video and a batch of history.
 */
package com.selnofen.connect;

import java.util.ArrayList;

/**
 * 移动手机端处理消息的回掉接口
 */
public interface ConnectMobileEventListener {

    void showEvent(String message);

    /**
     * 添加一个设备（电视）
     */
    void getDevices(String device);

    void pushVod(VodInfo vodInfo);

    void syncHistory(ArrayList<VodInfo> vodHistory);
}
