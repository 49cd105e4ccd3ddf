// Stand-in for the SDN controller SDK: com.hp.api.DuplicateIdException.
package com.hp.api;

/**
 * Thrown when an entity with the same id already exists.
 */
public class DuplicateIdException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DuplicateIdException(String message) {
        super(message);
    }
}
