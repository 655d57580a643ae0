package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

/**
 * Default validator: accepts every user the KeyShield SSO server returns.
 */
public class SimpleUserInfoValidator implements UserInfoValidator {

    @Override
    public boolean validate(UserInfo userInfo) {
        // Only a null user is refused; any user the server returns passes.
        return userInfo != null;
    }
}
