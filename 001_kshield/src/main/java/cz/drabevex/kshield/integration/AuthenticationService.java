package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

import javax.servlet.http.HttpServletRequest;

public interface AuthenticationService {
    /**
     * Name of the principal set in session
     * @see javax.servlet.http.HttpSession#getAttribute(String)
     */
    public static final String KSHIELD_PRINCIPAL_TOKEN = "__KSHIELD_PRINCIPAL__";

    /**
     * Creates {@link UserInfo} object for remote host.
     *
     * @param remoteAddr IP address of the remote host
     * @return {@link UserInfo} object for the authenticated user or <code>null</code> is user is not authenticated at remote host
     */
    public abstract UserInfo createUserInfo(
            String remoteAddr);

    /**
     * Authenticate the user (does authentication by creating {@link UserInfo}).
     *
     * @param request HTTP request object
     * @return <code>true</code> if the user is authenticated, <code>false</code> otherwise
     */
    public abstract boolean authenticate(
            HttpServletRequest request);

    /**
     * Initializes the service.
     */
    public abstract void init();

}
