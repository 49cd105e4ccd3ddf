package com.hp.sdn.app.sentinel.exceptions;

/**
 * Thrown when a feature is used without a valid licence.
 */
public class NotLicensedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotLicensedException(String message) {
        super(message);
    }
}
