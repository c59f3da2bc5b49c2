// Stand-in for the Zidoo box SDK's ZidooNetStatusTool, which can't be had: only the member the dream calls.
package com.zidoo.custom.net;

import java.net.NetworkInterface;
import java.net.SocketException;

public class ZidooNetStatusTool {

    /** eth0's MAC as aa:bb:cc:dd:ee:ff, or "" where there is none. */
    public static String getEthernetMac() {
        try {
            NetworkInterface eth0 = NetworkInterface.getByName("eth0");
            byte[] mac = eth0 == null ? null : eth0.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return "";
        }
    }
}
