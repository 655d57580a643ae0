/*
 * Declares the operations a manager of per-IP authentications offers: adding, removing and
 * resetting entries, login and logout callbacks, a token check, endpoint registration per client
 * IP, and polling.
 */
package cz.drabevex.kshield.notification;

import cz.drabevex.kshield.client.UserInfo;

public interface KShieldAuthManager {

    void addAuth(UserInfo userInfo);

    void removeAuth(String ipAddress);

    void resetAuth(String ipAddress);

    void registerOnLoginHandler(AuthChangeHandler handler);

    void registerOnLogoutHandler(AuthChangeHandler handler);

    boolean hasAuth(String clientIP, String token);

    void addEndpoint(String clientIP, KShieldEndpoint endpoint);

    void removeEndpoint(String clientIP, KShieldEndpoint endpoint);

    /**
     * The endpoint base class passes removeAuth as true when its parsed user is non-empty.
     */
    String poll(String clientIP, String kshieldAuth, boolean removeAuth);

}
