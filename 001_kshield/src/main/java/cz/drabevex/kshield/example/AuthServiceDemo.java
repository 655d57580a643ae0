/*
 * Looks up the user logged in at one client address against a KeyShield server, using a canned
 * JSON reply from an injected HTTP client, and prints the user ID or a not-found message.
 */
package cz.drabevex.kshield.example;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;

public class AuthServiceDemo {

    public static void main(String[] args) {
        /* URL of testing KeyShield server */
        String serverURL = "http://192.168.0.42:8485";

        /* example IP address of the client */
        String ipAddress = "192.168.100.42";

        SimpleAuthenticationServiceImpl authService = new SimpleAuthenticationServiceImpl(serverURL);
        // Set before init(), which builds its own HTTP client only when none is set.
        authService.setHttpClient(new MockHttpClient("{\"password\":null,\"fdn\":\"cn=user1,o=org\",\"screenName\":\"user1\",\"authMethod\":\"MANUAL\"}"));
        authService.init();

        UserInfo user = authService.createUserInfo(ipAddress);

        if (user != null) {
            System.out.print("authenticated user: " + user.getUserID());
        } else {
            System.out.print("No user authenticated at: " + ipAddress);
        }
    }
}
