// Stand-in of the platform's authenticated user: name, roles and provider (the Host gives it from the settings).
package org.cyberix.security;

import java.util.Set;

public class CyberixUser {

    private final String userName;
    private final Set<String> roles;
    private final String providerCode;

    public CyberixUser(String userName, Set<String> roles, String providerCode) {
        this.userName = userName;
        this.roles = roles;
        this.providerCode = providerCode;
    }

    public boolean hasRole(String role) {
        return roles.contains(role);
    }

    public String getUserName() {
        return userName;
    }

    /** The roles held; a caller may change them. */
    public Set<String> getRoles() {
        return roles;
    }

    public String getProviderCode() {
        return providerCode;
    }
}
