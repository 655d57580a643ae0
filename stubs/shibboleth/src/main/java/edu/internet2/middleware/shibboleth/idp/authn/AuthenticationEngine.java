/*
 * Stand-in for the Shibboleth IdP 2's AuthenticationEngine (the IdP can't be had): a plain replacement
 * with only the members the KShield login handler, its configuration and the runner use.
 */
package edu.internet2.middleware.shibboleth.idp.authn;

import java.security.Principal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

/** Takes back control from a login handler and records the outcome in the login context */
public class AuthenticationEngine {
    public static void returnToAuthenticationEngine(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        ServletContext servletContext = httpRequest.getSession().getServletContext();
        LoginContext loginContext = HttpServletHelper.getLoginContext(
                HttpServletHelper.getStorageService(servletContext), servletContext, httpRequest);
        // This stub only records the outcome; the IdP's engine also goes on to finish the
        // authentication.
        Principal principal = (Principal) httpRequest.getAttribute("principal");
        if (principal != null) {
            loginContext.setPrincipalName(principal.getName());
        } else {
            loginContext.setAuthenticationFailure(String.valueOf(httpRequest.getAttribute("authnError")));
        }
    }
}
