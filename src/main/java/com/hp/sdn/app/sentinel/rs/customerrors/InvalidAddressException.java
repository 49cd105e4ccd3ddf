/*
 * Checked exception signalling an invalid address, carrying the caller's message unchanged.
 */
package com.hp.sdn.app.sentinel.rs.customerrors;

public class InvalidAddressException extends Exception {
    private static final long serialVersionUID = -1987021252211123478L;

    public InvalidAddressException(String msg) {
        super(msg);
    }
}
