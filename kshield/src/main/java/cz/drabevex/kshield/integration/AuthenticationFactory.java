package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

/**
 * Creates the host's authentication object of type T for a KShield user.
 */
public interface AuthenticationFactory<T> {

    /**
     * @param userInfo KShield user
     * @return the authentication, or <code>null</code> if the user is unknown to the host
     */
    T createAuthentication(UserInfo userInfo);
}
