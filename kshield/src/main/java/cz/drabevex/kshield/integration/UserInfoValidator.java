package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

/**
 * Checks the user info received from the KeyShield SSO server before the user is accepted.
 */
public interface UserInfoValidator {

    /**
     * @param userInfo user found at the IP address
     * @return <code>true</code> to accept the user
     */
    boolean validate(UserInfo userInfo);
}
