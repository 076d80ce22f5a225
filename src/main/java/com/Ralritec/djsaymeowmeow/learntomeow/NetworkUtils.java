/*
 * Gives a quick check of whether any network link is up, walking the interfaces that Java reports.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {

    /**
     * True while a network interface other than loopback is up. Needs no Context.
     */
    public static boolean canDownload() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when no interfaces are found, hence the null
            // check; the first interface that is up and not loopback answers true.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException from the enumeration or from isUp ends the scan, and the answer is
            // false.
            e.printStackTrace();
        }
        return false;
    }
}
