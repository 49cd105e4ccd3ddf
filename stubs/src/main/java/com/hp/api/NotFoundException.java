// Stand-in for the SDN controller SDK: com.hp.api.NotFoundException.
package com.hp.api;

/**
 * Thrown when a requested entity does not exist.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
