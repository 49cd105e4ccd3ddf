// Stand-in for the SDN controller SDK: com.hp.api.auth.AuthenticationService.
package com.hp.api.auth;

/**
 * Validates authentication tokens.
 */
public interface AuthenticationService {

    /**
     * Returns the record of a valid token, or null when the token is unknown or expired.
     */
    Authentication validate(String token);
}
