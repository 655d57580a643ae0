package cz.drabevex.kshield.example;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

/**
 * Class represents  simple Demo, how to use KShield Client/Integration library without connection to KSSO Server.
 * 
 */
public class Demo {

    public static void main(String[] args) {
        String serverURL = "http://172.22.14.2:8485";
        String ipAddress = "172.22.14.2";

        DefaultAuthenticationServiceImpl authService = new DefaultAuthenticationServiceImpl(serverURL);
        /* Note: MockHttpClient just simulates the HTTP Client interface, the server response is given here */
        authService.setHttpClient(new MockHttpClient("{\"password\":null,\"fdn\":\"cn=user1,ou=wstrust,o=org\",\"screenName\":\"user1\",\"authMethod\":\"MANUAL\"}"));
        try {
            authService.init();
            UserInfo user = authService.createUserInfo(ipAddress);
            if (user != null) {
                System.out.print("authenticated user: " + user.getUserID());
            } else {
                System.out.print("No user authenticated at: " + ipAddress);
            }
        } catch (IllegalStateException e) {
            System.out.println("Invalid server address!");
            e.printStackTrace();
        }
    }
}
