// Stand-in for the SDN controller SDK: com.hp.api.DuplicateDataException.
package com.hp.api;

/**
 * Thrown when an entity with the same data already exists.
 */
public class DuplicateDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateDataException(String message) {
        super(message);
    }
}
