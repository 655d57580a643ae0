/*
 * Stand-in for the Shibboleth IdP 2's AbstractLoginHandlerFactoryBean (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.config.profile.authn;

import java.util.List;

import org.springframework.beans.factory.config.AbstractFactoryBean;

import edu.internet2.middleware.shibboleth.idp.authn.provider.AbstractLoginHandler;

/** Builds a login handler; its authentication methods come from the configuration */
public abstract class AbstractLoginHandlerFactoryBean extends AbstractFactoryBean<Object> {
    private List<String> authenticationMethods;

    public void setAuthenticationMethods(List<String> authenticationMethods) {
        this.authenticationMethods = authenticationMethods;
    }

    protected void populateHandler(AbstractLoginHandler handler) {
        if (authenticationMethods != null) {
            handler.getSupportedAuthenticationMethods().addAll(authenticationMethods);
        }
    }
}
