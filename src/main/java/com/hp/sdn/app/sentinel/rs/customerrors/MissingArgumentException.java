/*
 * Checked exception for a missing argument; the caller's text becomes the message.
 */
package com.hp.sdn.app.sentinel.rs.customerrors;

public class MissingArgumentException extends Exception {
    private static final long serialVersionUID = -7440617272933122939L;

    public MissingArgumentException(String msg) {
        super(msg);
    }
}
