/*
 * A static check that reports whether any network interface is up. It does not test whether a
 * given server can be reached.
 */
package com.lordenia.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when any network interface is up. Loopback counts: tracks may be served from
     * localhost.
     */
    public static boolean isNetworkAvailable() {
        try {
            // Returns at the first interface that is up.
            for (NetworkInterface networkInterface :
                    Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (networkInterface.isUp())
                    return true;
        } catch (SocketException e) {
            /* No interfaces to ask. */
        }
        // Reached when no interface is up or when listing the interfaces failed.
        return false;
    }
}
