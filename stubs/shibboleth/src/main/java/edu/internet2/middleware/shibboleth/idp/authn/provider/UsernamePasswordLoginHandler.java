/*
 * Stand-in for the Shibboleth IdP 2's UsernamePasswordLoginHandler (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn.provider;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import edu.internet2.middleware.shibboleth.idp.config.profile.authn.AbstractLoginHandlerFactoryBean;

/** The plain fallback: sends the user to the login page that asks for a username and password */
public class UsernamePasswordLoginHandler extends AbstractLoginHandler {

    @Override
    public void login(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        try {
            httpResponse.sendRedirect(httpRequest.getContextPath() + "/Authn/UserPassword");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds the handler from its configuration */
    public static class FactoryBean extends AbstractLoginHandlerFactoryBean {
        @Override
        protected Object createInstance() {
            UsernamePasswordLoginHandler handler = new UsernamePasswordLoginHandler();
            populateHandler(handler);
            return handler;
        }

        @Override
        public Class<?> getObjectType() {
            return UsernamePasswordLoginHandler.class;
        }
    }
}
