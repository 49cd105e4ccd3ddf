// Stand-in for the SDN controller SDK: com.hp.util.ip.MacAddress, a 48-bit MAC address.
package com.hp.util.ip;

import java.util.Arrays;

/**
 * Immutable MAC address, compared by value and printed as lower-case colon-separated hex.
 */
public final class MacAddress {

    private static final int LENGTH = 6;

    private final byte[] bytes;

    private MacAddress(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses six hex bytes separated by ':' or '-', e.g. "00:1a:2B:3c:4d:5e" or "00-1a-2b-3c-4d-5e".
     *
     * @throws IllegalArgumentException if the text is not a MAC address
     */
    public static MacAddress valueOf(String text) {
        if (text == null) {
            throw new IllegalArgumentException("MAC address is null");
        }
        String[] parts = text.trim().split("[:-]", -1);
        if (parts.length != LENGTH) {
            throw new IllegalArgumentException("Invalid MAC address: " + text);
        }
        byte[] b = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            if (!parts[i].matches("[0-9a-fA-F]{1,2}")) {
                throw new IllegalArgumentException("Invalid MAC address: " + text);
            }
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return new MacAddress(b);
    }

    /** Same as {@link #valueOf(String)}. */
    public static MacAddress mac(String text) {
        return valueOf(text);
    }

    /**
     * @throws IllegalArgumentException if the array is null or not six bytes long
     */
    public static MacAddress valueOf(byte[] bytes) {
        if (bytes == null || bytes.length != LENGTH) {
            throw new IllegalArgumentException("Invalid MAC address bytes: " + Arrays.toString(bytes));
        }
        return new MacAddress(bytes.clone());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && Arrays.equals(bytes, ((MacAddress) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
