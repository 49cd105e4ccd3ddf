package com.hp.sdn.app.sentinel.exceptions;

/**
 * Thrown when a table operation cannot be applied, e.g. the entry to modify or delete is missing.
 */
public class InvalidTableOperation extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidTableOperation(String message) {
        super(message);
    }
}
