/*
 * Puts Spring Security's context in front of the inherited authentication flow. If the thread
 * already holds an authenticated Authentication, authenticate returns false and skips the parent.
 * Otherwise the parent runs, and doAuthentication turns the UserInfo into a token through the
 * factory. That token is stored in the SecurityContextHolder only when it is authenticated.
 */
package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * Spring Security specific authentication service
 *
 */
public class SpringAuthenticationServiceImpl extends DefaultAuthenticationServiceImpl {

    /**
     * Because required = false, the bean can start without a factory, and the gap only surfaces at
     * the assertion in doAuthentication as an IllegalArgumentException.
     */
    @Autowired(required = false)
    private AuthenticationFactory<Authentication> authenticationFactory;

    /**
     * If kshield.url is undefined, the url defaults to an empty string.
     */
    @Autowired
    public SpringAuthenticationServiceImpl(@Value("${kshield.url:}") String url) {
        super(url);
    }

    @Override
    public boolean authenticate(HttpServletRequest req) {

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // This keeps an existing login from being replaced on each request.
        if (auth != null && auth.isAuthenticated()) {
            return false;
        }
        return super.authenticate(req);
    }

    @Override
    protected boolean doAuthentication(HttpServletRequest req, UserInfo userInfo) {

        Assert.notNull(authenticationFactory, "Please provide authentication factory instance");

        Authentication auth = authenticationFactory.createAuthentication(userInfo);

        // A null or unauthenticated token leaves the context unchanged and reports failure.
        if (auth != null && auth.isAuthenticated()) {
            SecurityContextHolder.getContext().setAuthentication(auth);
            return true;
        }
        return false;
    }

    /**
     * @param authenticationFactory set custom Authentication factory instance (required)
     */
    public void setAuthenticationFactory(AuthenticationFactory<Authentication> authenticationFactory) {
        this.authenticationFactory = authenticationFactory;
    }
}
