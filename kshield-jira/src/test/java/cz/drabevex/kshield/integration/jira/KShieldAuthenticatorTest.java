/*
 * Tests KShieldAuthenticator inside Jira's Seraph login. It signs in the user the server maps to
 * the client address and keeps that user in the session. It asks about a given address at most
 * once per timeout. When it has no user it answers null, so Jira's own login runs.
 */
package cz.drabevex.kshield.integration.jira;

import static cz.drabevex.kshield.StandInServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.atlassian.jira.security.login.JiraSeraphAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;

import cz.drabevex.kshield.StandInServer;

public class KShieldAuthenticatorTest {

    private static Principal getUser(KShieldAuthenticator authenticator, MockHttpServletRequest request) {
        return authenticator.getUser(request, new MockHttpServletResponse());
    }


    @Test
    public void signsInByAddressAsksOncePerTimeoutAndFallsBack() throws Exception {
        // The mapped name must already exist as a Jira user for the sign-in to succeed.
        JiraSeraphAuthenticator.addUser("jnovak");
        try (StandInServer server = new StandInServer(StandInServer.TABLE, "k")) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("kshield.url", server.url);
            params.put("kshield.api.key", "k");
            params.put("ldap.username.attribute", "CN");
            params.put("ip.map.timeout", "100");
            KShieldAuthenticator authenticator = new KShieldAuthenticator();
            authenticator.init(params, new SecurityConfig());

            MockHttpServletRequest first = request("192.168.100.42");
            Principal user = getUser(authenticator, first);
            assertEquals("jnovak", user.getName());
            assertSame(user, first.getSession().getAttribute(JiraSeraphAuthenticator.LOGGED_IN_KEY));
            // Same request and so the same session: the user stored there comes back as the
            // identical object.
            assertSame("the session keeps the user", user, getUser(authenticator, first));

            // A new request from the same address within the timeout gets no user.
            assertNull("asked again within the timeout: Jira's own login", getUser(authenticator, request("192.168.100.42")));
            // Sleeps past the configured timeout, so the address is looked up again.
            Thread.sleep(2100);
            assertEquals("jnovak", getUser(authenticator, request("192.168.100.42")).getName());

            assertNull("nobody there: Jira's own login", getUser(authenticator, request("192.168.100.43")));
            // Stops the authenticator's executor so its threads do not outlive the test.
            authenticator.executor.shutdownNow();
        }
    }
}
