package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * KShield pre authentication filter - Spring Security 3 version
 * <p/>
 * Authentication service instance is required to be provided using @property authenticationService
 * <p/>
 * The principal is resolved by the authentication service from the client's remote IP address,
 * the credentials are the remote address with a ":kshield" suffix.
 * <p/>
 * The KShield session is closed when the sign-in is refused and after the chain.
 */
public class KShieldPreAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

    /**
     * Authentication service, required dependency  - used to prepare user info instance based on the IP
     */
    @Autowired
    private AuthenticationService authenticationService;

    public KShieldPreAuthenticationFilter() {
        super();
        // With an authentication already in the security context the filter skips resolving. A
        // change of user at the address then goes unnoticed.
        setCheckForPrincipalChanges(false);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        try {
            // The finally closes the KShield session on every path, including exceptions thrown by
            // the chain.
            super.doFilter(request, response, chain);
        } finally {
            KShieldContext.closeKShieldSession();
        }
    }

    @Override
    protected void unsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, AuthenticationException failed) {
        super.unsuccessfulAuthentication(request, response, failed);
        // A refused sign-in closes the session here as well as after the chain. Closing must
        // therefore tolerate repeated calls in one request.
        KShieldContext.closeKShieldSession();
    }

    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        return request.getRemoteAddr() + ":kshield";
    }

    @Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        UserInfo userInfo = authenticationService.createUserInfo(request.getRemoteAddr());
        // No user or a failed check gives a null principal, which the base filter treats as not
        // pre-authenticated.
        String principal = userInfo != null && checkUserPrincipal(request, userInfo) ? getPrincipal(userInfo) : null;
        if (principal == null) {
            KShieldContext.closeKShieldSession();
        }
        return principal;
    }

    /**
     * Override this method if you want to eg. check roles of authenticated user
     *
     * @param userInfo userInfo object user info - use its properties in your checks
     * @param request  HttpServletRequest request instance
     */
    protected boolean checkUserPrincipal(HttpServletRequest request, UserInfo userInfo) {
        return true;
    }

    /**
     * Override this method if you want to use other principal instead of KShield's username
     *
     * @param userInfo userInfo object user info - use its properties in your returned principal
     */
    protected String getPrincipal(UserInfo userInfo) {
        // A null result is handled like a missing user: no principal and the session is closed.
        return userInfo.getUsername();
    }


    /**
     * @param authService set authService (required)
     */
    public void setAuthenticationService(AuthenticationService authService) {
        // Alternative to field injection when the filter is built by hand.
        this.authenticationService = authService;
    }

    /**
     * Logger available to subclasses
     */
    protected final Log log = LogFactory.getLog(getClass());
}
