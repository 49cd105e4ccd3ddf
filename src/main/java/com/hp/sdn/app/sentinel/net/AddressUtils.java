/*
 * Lists the local network interfaces that are up and have a non-empty hardware address. A failure
 * to query them becomes an unchecked exception.
 */
package com.hp.sdn.app.sentinel.net;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Network address helpers.
 */
public final class AddressUtils {

    private AddressUtils() {
    }

    /** Returns this machine's network interfaces that are up and have a hardware address. */
    public static List<NetworkInterface> getInterfaces() {
        List<NetworkInterface> result = new ArrayList<>();
        try {
            // isUp and getHardwareAddress can also throw SocketException, so one failing interface
            // ends the whole listing in the catch below.
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nic.getHardwareAddress();
                // A null or zero-length hardware address, as on a typical loopback interface,
                // excludes the interface.
                if (nic.isUp() && mac != null && mac.length > 0) {
                    result.add(nic);
                }
            }
        } catch (SocketException e) {
            // Wraps the checked exception and keeps it as the cause.
            throw new IllegalStateException("Unable to list network interfaces: " + e.getMessage(), e);
        }
        return result;
    }
}
