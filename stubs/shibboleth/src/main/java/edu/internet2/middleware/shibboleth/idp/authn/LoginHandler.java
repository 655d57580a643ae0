/*
 * Stand-in for the Shibboleth IdP 2's LoginHandler (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Authenticates the user of a request for the authentication methods it supports */
public interface LoginHandler {
    List<String> getSupportedAuthenticationMethods();

    boolean supportsPassive();

    boolean supportsForceAuthentication();

    void login(HttpServletRequest httpRequest, HttpServletResponse httpResponse);
}
