package com.hp.sdn.app.sentinel.api.user;

import java.io.IOException;

/**
 * Manages the users of the identity server (Keystone). Users are exchanged as JSON text.
 */
public interface UserManagementService {

    /** Returns the users as a JSON array. */
    String listUsers() throws IOException;

    /** Returns the user as {"user": {...}}, or null if there is no such user. */
    String getUser(String userId) throws IOException;

    /** Creates the user with the role and returns the new user's id. */
    String addUser(String userJson, String role) throws IOException;

    void deleteUser(String userId) throws IOException;

    /** Changes the fields given in the JSON text. */
    void patchUser(String userId, String userJson) throws IOException;
}
