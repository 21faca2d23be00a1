/*
 * Reports this device's model name and the first IPv4 address found on a non-loopback interface,
 * both read straight from the platform.
 */
package com.selnofen.connect;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

class NetUtils {

    /**
     * 本设备的名称（型号）
     */
    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * 本设备第一个非回环的 IPv4 地址，没有时返回 null
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Interfaces and addresses are taken in the order the system lists them, so
                    // the first match wins; IPv6 and loopback addresses are skipped, and null
                    // comes back when nothing matches or listing throws.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }
}
