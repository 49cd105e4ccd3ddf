// Stand-in for the SDN controller SDK: com.hp.api.DeleteException.
package com.hp.api;

/**
 * Thrown when an entity cannot be deleted.
 */
public class DeleteException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeleteException(String message) {
        super(message);
    }
}
