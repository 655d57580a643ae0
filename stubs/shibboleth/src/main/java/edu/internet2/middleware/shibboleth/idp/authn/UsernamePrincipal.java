/*
 * Stand-in for the Shibboleth IdP 2's UsernamePrincipal (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn;

import java.io.Serializable;
import java.security.Principal;

public class UsernamePrincipal implements Principal, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public UsernamePrincipal(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
