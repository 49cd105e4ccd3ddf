// Stand-in for the SDN controller SDK: com.hp.api.auth.AuthenticationException.
package com.hp.api.auth;

/**
 * Thrown when a request cannot be authenticated.
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
