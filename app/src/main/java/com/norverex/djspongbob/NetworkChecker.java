/*
 * Answers from the local interface list alone, sending no request, so an interface that is up
 * counts even without a route anywhere.
 */
package com.norverex.djspongbob;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True while a network interface other than loopback is up.
     */
    public static boolean isNetworkAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, like a SocketException, counts as no network.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to ask: no network
        }
        return false;
    }
}
