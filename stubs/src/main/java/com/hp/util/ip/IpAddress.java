// Stand-in for the SDN controller SDK: com.hp.util.ip.IpAddress, an IPv4 or IPv6 address.
package com.hp.util.ip;

import com.google.common.net.InetAddresses;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Immutable IPv4 or IPv6 address, parsed from literal text only (never resolved through DNS).
 * Compared by value; an IPv6 scope id is dropped.
 */
public final class IpAddress {

    /** The IPv4 address 0.0.0.0, standing for an address not yet known. */
    public static final IpAddress UNDETERMINED_IPv4 = valueOf("0.0.0.0");

    private final byte[] bytes;

    private IpAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses an IPv4 dotted quad or an IPv6 literal.
     *
     * @throws IllegalArgumentException if the text is not an IP address literal
     */
    public static IpAddress valueOf(String text) {
        if (text == null) {
            throw new IllegalArgumentException("IP address is null");
        }
        try {
            return valueOf(InetAddresses.forString(text.trim()));
        } catch (IllegalArgumentException e) {
            // "reason: value", as the SDK's message reads (callers split it on ':')
            throw new IllegalArgumentException("Invalid IP address: " + text, e);
        }
    }

    public static IpAddress valueOf(InetAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("IP address is null");
        }
        return new IpAddress(address.getAddress());
    }

    /** Dotted quad for IPv4; eight uncompressed hex groups for IPv6. */
    @Override
    public String toString() {
        if (bytes.length == 4) {
            return toShortString();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(Integer.toHexString(((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff)));
        }
        return sb.toString();
    }

    /** Dotted quad for IPv4; the compressed RFC 5952 form for IPv6. */
    public String toShortString() {
        return InetAddresses.toAddrString(toInetAddress());
    }

    private InetAddress toInetAddress() {
        try {
            return bytes.length == 4 ? InetAddress.getByAddress(bytes)
                    : Inet6Address.getByAddress(null, bytes, null);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && Arrays.equals(bytes, ((IpAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
