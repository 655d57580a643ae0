/*
 * Tests KShieldAuthenticationFilter as a plain servlet filter against a KShield server that each
 * test starts on a loopback port with the shared session table. The filter helper configures it
 * from init parameters, as a deployment descriptor would, and the Chain helper records whether the
 * KShield session is open while the rest of the chain runs. The cases cover sign-in by remote
 * address with the principal kept in the HTTP session, the checks on init parameters, and closing
 * the KShield session when the chain throws. A last case covers a delegating service that tries
 * several servers in turn.
 */
package cz.drabevex.kshield.integration.web;

import static cz.drabevex.kshield.StandInServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;

public class KShieldAuthenticationFilterTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** A chain that records whether the KShield session was open while it ran */
    private static class Chain implements FilterChain {
        /**
         * Boxed, so null means the chain never ran; each run overwrites it, so one Chain can be
         * reused across requests.
         */
        Boolean sessionInChain;

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            sessionInChain = KShieldContext.isKShieldSession();
        }
    }


    /**
     * A null serviceClass leaves the parameter out, and the filter still signs users in, as the
     * first test shows.
     */
    private KShieldAuthenticationFilter filter(String serviceClass) throws ServletException {
        MockFilterConfig config = new MockFilterConfig("kshield-authentication-filter");
        config.addInitParameter("serverUrl", server.url);
        if (serviceClass != null) {
            config.addInitParameter("serviceClass", serviceClass);
        }
        KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
        // init fails with ServletException when serverUrl is missing or when serviceClass names a
        // class that is not a service.
        filter.init(config);
        return filter;
    }

    @Test
    public void signsInByRemoteAddressAndClosesSessionAfterChain() throws Exception {
        KShieldAuthenticationFilter filter = filter(null);
        MockHttpServletRequest request = request("192.168.100.42");
        Chain chain = new Chain();

        filter.doFilter(request, new MockHttpServletResponse(), chain);

        // The filter stores the principal in the HTTP session under __KSHIELD_PRINCIPAL__, so the
        // session exists after a successful sign-in.
        UserInfo user = (UserInfo) request.getSession().getAttribute("__KSHIELD_PRINCIPAL__");
        assertEquals("jnovak", user.getUsername());
        // A Java serialization round trip checks that UserInfo can live in a session that is
        // written out, and that the name survives it.
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        new ObjectOutputStream(stored).writeObject(user); // as a persisted or replicated session is
        assertEquals("jnovak", ((UserInfo) new ObjectInputStream(new ByteArrayInputStream(stored.toByteArray()))
                .readObject()).getUsername());
        // The session is open during the chain and closed once doFilter returns.
        assertTrue(chain.sessionInChain);
        assertFalse(KShieldContext.isKShieldSession());

        // The Chain still holds true from the first request, so a false here proves the chain ran
        // again without a KShield session; no HTTP session is created for an address with nobody
        // signed in.
        MockHttpServletRequest nobody = request("192.168.100.43");
        filter.doFilter(nobody, new MockHttpServletResponse(), chain);
        assertNull(nobody.getSession(false));
        assertFalse(chain.sessionInChain);
    }

    @Test
    public void initTakesServiceClassAndNeedsServerUrl() throws Exception {
        MockHttpServletRequest request = request("192.168.100.42");
        // Naming the default service class explicitly gives the same sign-in as leaving the
        // parameter out.
        filter(DefaultAuthenticationServiceImpl.class.getName())
                .doFilter(request, new MockHttpServletResponse(), new Chain());
        assertTrue(request.getSession().getAttribute("__KSHIELD_PRINCIPAL__") instanceof UserInfo);

        try {
            // String is no ServletAuthenticationService, so init must refuse it with
            // ServletException.
            filter(String.class.getName());
            fail("a class that is no service was taken");
        } catch (ServletException expected) {
        }
        try {
            // An empty config has no serverUrl, and the exact message is part of the check.
            new KShieldAuthenticationFilter().init(new MockFilterConfig());
            fail("started without serverUrl");
        } catch (ServletException expected) {
            assertEquals("Missing serverUrl init parameter", expected.getMessage());
        }
    }

    @Test
    public void sessionClosedWhenChainThrows() throws Exception {
        KShieldAuthenticationFilter filter = filter(null);
        try {
            // The chain throws after confirming the session is open; the session must still be
            // closed afterwards, so the filter closes it on failure as well.
            filter.doFilter(request("192.168.100.42"), new MockHttpServletResponse(), (req, res) -> {
                assertTrue(KShieldContext.isKShieldSession());
                throw new ServletException("boom");
            });
            fail();
        } catch (ServletException expected) {
        }
        assertFalse(KShieldContext.isKShieldSession());
    }

    @Test
    public void delegatingTriesServersInTurnFirstWins() throws Exception {
        // The third server's table has the same addresses with the user renamed, so the name that
        // comes back shows which server answered.
        String other = StandInServer.TABLE.replace("jnovak", "other");
        // The first server has an empty table and knows no address, so a lookup must go past it.
        try (StandInServer empty = new StandInServer("{}", null);
                StandInServer second = new StandInServer(other, null)) {
            DelegatingAuthenticationServiceImpl service = new DelegatingAuthenticationServiceImpl(
                    Arrays.<ServletAuthenticationService>asList(new DefaultAuthenticationServiceImpl(empty.url),
                            new DefaultAuthenticationServiceImpl(server.url),
                            new DefaultAuthenticationServiceImpl(second.url)));
            // The service is set directly instead of through serviceClass, and init then passes
            // with an empty config, so serverUrl is needed only when no service has been set.
            KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
            filter.setAuthenticationService(service);
            // The test starts the delegating service itself, and destroys it before the servers
            // close.
            service.init();
            filter.init(new MockFilterConfig());

            MockHttpServletRequest request = request("192.168.100.42");
            filter.doFilter(request, new MockHttpServletResponse(), new Chain());
            // The middle server answers first with the original name, so the third server's
            // renamed user is never reached.
            assertEquals("jnovak",
                    ((UserInfo) request.getSession().getAttribute("__KSHIELD_PRINCIPAL__")).getUsername());
            // Every table maps this address to null or lacks it, so the delegating service returns
            // false.
            assertFalse(service.authenticate(request("192.168.100.43")));
            service.destroy();
        }
    }
}
