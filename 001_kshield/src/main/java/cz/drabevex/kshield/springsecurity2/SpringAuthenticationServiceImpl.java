package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;
import cz.drabevex.kshield.integration.DefaultAuthenticationServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * Spring Security specific authentication service
 *
 */
public class SpringAuthenticationServiceImpl extends DefaultAuthenticationServiceImpl {

    /**
     * Required, and set through setAuthenticationFactory before authentication runs.
     */
    private AuthenticationFactory<Authentication> authenticationFactory;

    public SpringAuthenticationServiceImpl(String url) {
        super(url);
    }

    /**
     * Check if the user have not had already its authentication... in such case, do not proceed further
     *
     * @param req request HTTP
     * @return false if the user is already authenticated, otherwise the result of the default authentication
     */
    @Override
    public boolean authenticate(HttpServletRequest req) {

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // An existing authenticated context is kept as it is. No KShield lookup happens and false
        // is returned.
        if (auth != null && auth.isAuthenticated()) {
            return false;
        }
        return super.authenticate(req);
    }

    @Override
    protected boolean doAuthentication(HttpServletRequest req, UserInfo userInfo) {

        // Throws IllegalArgumentException on every attempt while no factory is set.
        Assert.notNull(authenticationFactory, "Please provide authentication factory instance");

        Authentication auth = authenticationFactory.createAuthentication(userInfo);

        // Only an authenticated token is stored. A null or unauthenticated result leaves the
        // security context unchanged.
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
