/*
 * Runs one end-to-end lookup. It configures the authentication service with a server URL
 * (overridable through the kshield.url system property), a username attribute, an API key and a
 * validator, then calls init(), resolves a fixed IP address to a user, prints the result and calls
 * destroy().
 */
package cz.drabevex.kshield.example;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.kshield.integration.UserInfoValidator;

public class AuthServiceDemo {

    public static void main(String[] args) {

        String serverURL = System.getProperty("kshield.url", "http://192.168.0.42:8485");

        SimpleAuthenticationServiceImpl authService = new SimpleAuthenticationServiceImpl(serverURL);
        authService.setUsernameAttribute("cn");
        authService.setApiKey("ABCDEFGHIJKLMN");
        // Accepts a user only when a hardware token is present; any other user makes
        // createUserInfo return null.
        authService.setUserInfoValidator(new UserInfoValidator() {
            @Override
            public boolean validate(UserInfo userInfo) {
                return (userInfo.isHwTokenPresent());
            }
        });
        authService.init();

        String ipAddress = "192.168.100.42";
        UserInfo user = authService.createUserInfo(ipAddress);

        if (user != null) {
            System.out.print("authenticated user: " + user.getUserID());
        } else {
            System.out.print("No user authenticated at: " + ipAddress);
        }

        authService.destroy();
    }
}
