package cz.drabevex.kshield.integration;

import javax.servlet.http.HttpServletRequest;

/**
 * Authentication service that signs in the user of an HTTP request by its remote address.
 */
public interface ServletAuthenticationService extends AuthenticationService {

    /**
     * Authenticate the user (does authentication by creating {@link cz.drabevex.kshield.client.UserInfo}).
     *
     * @param request HTTP request object
     * @return <code>true</code> if the user is authenticated, <code>false</code> otherwise
     */
    boolean authenticate(HttpServletRequest request);
}
