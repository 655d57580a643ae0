/*
 * Turns a UserInfo into a Spring Security Authentication. It loads the user's details by username
 * through the UserDetailsService and wraps them in a UsernamePasswordAuthenticationToken that
 * carries the loaded username as credentials and the details' authorities. An unknown user or a
 * null lookup gives null.
 */
package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Custom Spring authentication factory, responsible for preparing org.springframework.security.core
 * .Authentication instance based UserInfo bean
 * <p/>
 * This implementation needs an UserDetailsService implementation provided with @property
 * userDetailsService
 */
public class SpringAuthenticationFactory implements AuthenticationFactory<Authentication> {

    private static final Log log = LogFactory.getLog(SpringAuthenticationFactory.class);

    /**
     * Must be set, by injection or the setter, before createAuthentication runs, which calls it
     * without a null check.
     */
    @Autowired
    private UserDetailsService userDetailsService;

    @Override
    public Authentication createAuthentication(UserInfo userInfo) {

        UserDetails userDetails;
        try {
            // A missing user is logged as a warning and becomes null, so the caller sees no
            // authentication rather than an exception.
            userDetails = userDetailsService.loadUserByUsername(userInfo.getUsername());
        } catch (UsernameNotFoundException ex) {
            log.warn("Unknown username", ex);
            return null;
        }
        if (userDetails != null) {
            // The three-argument constructor marks the token authenticated, which doAuthentication
            // in the service checks before storing it.
            return new UsernamePasswordAuthenticationToken(userDetails, userDetails.getUsername(), userDetails.getAuthorities());
        } else
            return null;
    }

    /**
     * @param userDetailsService set userDetailsService
     */
    public void setUserDetailsService(UserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }
}
