// Stand-in for the SDN controller SDK: com.hp.api.auth.Authentication, a validated token's record.
package com.hp.api.auth;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The identity a valid authentication token stands for.
 */
public final class Authentication {

    private final String userId;
    private final String userName;
    private final String domainName;
    private final Set<String> roles;

    public Authentication(String userId, String userName, String domainName, Set<String> roles) {
        this.userId = userId;
        this.userName = userName;
        this.domainName = domainName;
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<>(roles));
    }

    public String userId() {
        return userId;
    }

    public String userName() {
        return userName;
    }

    public String domainName() {
        return domainName;
    }

    public Set<String> roles() {
        return roles;
    }
}
