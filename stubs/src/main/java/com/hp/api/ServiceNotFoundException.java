// Stand-in for the SDN controller SDK: com.hp.api.ServiceNotFoundException.
package com.hp.api;

/**
 * Thrown when a required service is not registered.
 */
public class ServiceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
