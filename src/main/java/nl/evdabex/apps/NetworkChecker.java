/*
 * A static check that walks the network interfaces and returns true at the first one that is up
 * and not loopback. Only interface state is looked at, not reachability of any host. A null
 * enumeration or a SocketException reads as offline.
 */
package nl.evdabex.apps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network connection: any interface other than loopback that is up.
 */
public final class NetworkChecker {

    private NetworkChecker() {
    }

    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interfaces can be listed: no connection.
        }
        return false;
    }
}
