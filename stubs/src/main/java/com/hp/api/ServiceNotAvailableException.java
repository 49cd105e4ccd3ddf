// Stand-in for the SDN controller SDK: com.hp.api.ServiceNotAvailableException.
package com.hp.api;

/**
 * Thrown when a service exists but cannot serve the request now.
 */
public class ServiceNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotAvailableException(String message) {
        super(message);
    }
}
