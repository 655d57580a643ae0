/*
 * Stand-in for the Shibboleth IdP 2's AbstractLoginHandler (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn.provider;

import java.util.ArrayList;
import java.util.List;

import edu.internet2.middleware.shibboleth.idp.authn.LoginHandler;

public abstract class AbstractLoginHandler implements LoginHandler {
    private final List<String> supportedAuthenticationMethods = new ArrayList<String>();

    @Override
    public List<String> getSupportedAuthenticationMethods() {
        return supportedAuthenticationMethods;
    }

    @Override
    public boolean supportsPassive() {
        return false;
    }

    @Override
    public boolean supportsForceAuthentication() {
        return false;
    }
}
