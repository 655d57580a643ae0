/*
 * Receives a UserInfo; KShieldAuthManager accepts such handlers for login and for logout.
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;

public interface AuthChangeHandler {
    void handle(UserInfo userInfo);
}
