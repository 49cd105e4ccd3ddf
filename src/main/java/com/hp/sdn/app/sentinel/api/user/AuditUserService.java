package com.hp.sdn.app.sentinel.api.user;

import com.fasterxml.jackson.databind.node.ArrayNode;

/**
 * Keeps the names of the users that appear in the audit log.
 */
public interface AuditUserService {

    /** Adds the user name; a name already known is kept once. */
    void addUser(String userName);

    /** Returns the known user names as a JSON array of strings. */
    ArrayNode getAuditUsers();
}
