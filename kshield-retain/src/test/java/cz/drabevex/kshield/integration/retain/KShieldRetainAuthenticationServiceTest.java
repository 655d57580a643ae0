/*
 * Runs the Retain integration through KShieldAuthenticationFilter with
 * KShieldRetainAuthenticationService as its service class and checks which users end up signed in.
 * Each test adds its user to the RetainDirectory and as a mailbox. signIn then serves a table
 * rewritten to that user's DN and screen name from a StandInServer and filters one request. A user
 * counts as signed in when the principal attribute is in the request's session. Other checks read
 * the user DAO, the audit log, and the lockout and account settings, which are held in singletons
 * and persist across tests.
 */
package cz.drabevex.kshield.integration.retain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.authenticate.LockoutManager;
import com.gwava.caching.UserAuthenticatorCache;
import com.gwava.cfg.AppController;
import com.gwava.cfg.dao.hibernate.UserDaoImpl;
import com.gwava.cfg.dao.interfaces.DbManagerSpringImpl;
import com.gwava.cfg.model.User;
import com.gwava.gweasysoap.GWSoapClient;
import com.gwava.utils.AuditUtils;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.integration.web.KShieldAuthenticationFilter;
import stubs.retain.RetainDirectory;

public class KShieldRetainAuthenticationServiceTest {

    /**
     * One directory for the whole class, opened before the first test and closed after the last.
     */
    private static RetainDirectory directory;
    /**
     * The DAO of the DbManagerSpringImpl singleton, so users saved in one test stay visible to
     * later ones.
     */
    private final UserDaoImpl users = DbManagerSpringImpl.getInstance().getUserDao();

    @BeforeClass
    public static void startDirectory() throws Exception {
        directory = new RetainDirectory();
        // The SOAP server and the SOAP client are given the same trusted application key.
        AppController.getInstance().setGWSoapServer(new GWSoapServer("retain", "ta-key", false));
        GWSoapClient.setTrustedApplicationKey("ta-key");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.close();
    }

    @Before
    public void configure() {
        // Reset before each test, because ldapDisabledRefuses turns the directory's Retain setting
        // off and accountChecks forbids new accounts.
        directory.configureRetain(true);
        AppController.getInstance().setNewAccountsAllowed(true);
    }

    /** A directory entry and GroupWise mailbox for the user; answers its DN */
    private static String user(String name, boolean guid, boolean mailbox) throws Exception {
        String dn = "cn=" + name + ",ou=users,o=drabevex";
        // The GUID is either a two-byte value or absent, and the directory's mailbox is the user's
        // name or absent; the SOAP client's mailbox is added in every case.
        directory.addUser(dn, guid ? new byte[] {1, (byte) 0xab} : null, mailbox ? name : null, name + "@example.org");
        GWSoapClient.addMailbox(name, "gw-" + name, name);
        return dn;
    }

    /** Signs in the KShield user at 192.168.100.42, whose DN is given, through the servlet filter */
    private static MockHttpServletRequest signIn(String dn, String screenName) throws Exception {
        // Both replacements rewrite exact text of TABLE, its DN and its screen name, so the
        // KShield user maps to this entry.
        String table = StandInServer.TABLE.replace("cn=jnovak,o=org", dn).replace("\"screenName\": \"jnovak\"",
                "\"screenName\": \"" + screenName + "\"");
        try (StandInServer server = new StandInServer(table, null)) {
            MockFilterConfig config = new MockFilterConfig();
            config.addInitParameter("serverUrl", server.url);
            config.addInitParameter("serviceClass", KShieldRetainAuthenticationService.class.getName());
            KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
            filter.init(config);
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setRemoteAddr("192.168.100.42");
            MockHttpSession retainSession = new MockHttpSession();
            request.setSession(retainSession);
            // The same session is also kept as a request attribute so the test can check
            // afterwards whether it was invalidated.
            request.setAttribute("retainSession", retainSession);
            filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
            return request;
        }
    }

    private static boolean signedIn(MockHttpServletRequest request) {
        return request.getSession().getAttribute("__KSHIELD_PRINCIPAL__") != null;
    }

    /**
     * A full sign-in creates the Retain user and audits the login with its address, and the
     * sample's expired base licence invalidates the session.
     */
    @Test
    public void signsInThroughFilterAndLicenceEndsSession() throws Exception {
        MockHttpServletRequest request = signIn(user("jnovak", true, true), "jnovak");
        assertTrue(signedIn(request));
        assertNotNull(users.getByNaturalId("jnovak"));
        assertTrue(AuditUtils.getLog().toString().contains("login jnovak from 192.168.100.42"));
        assertTrue("the base licence expired", ((MockHttpSession) request.getAttribute("retainSession")).isInvalid());
    }

    /**
     * An entry without a mailbox still signs in, under the KShield screen name; an entry without a
     * GUID is refused.
     */
    @Test
    public void entryWithoutMailboxUsesKShieldUsernameAndWithoutGuidIsRefused() throws Exception {
        assertTrue(signedIn(signIn(user("nombx", true, false), "nombx")));
        assertNotNull(users.getByNaturalId("nombx"));
        assertFalse(signedIn(signIn(user("noguid", false, true), "noguid")));
    }

    @Test
    public void accountChecks() throws Exception {
        UserAuthenticatorCache.addAccountNotPermitted("blocked");
        assertFalse("not permitted", signedIn(signIn(user("blocked", true, true), "blocked")));

        AppController.getInstance().setNewAccountsAllowed(false);
        assertFalse("no new accounts", signedIn(signIn(user("fresh", true, true), "fresh")));
        assertNull(users.getByNaturalId("fresh"));

        User expired = new User();
        expired.setUserId("expired");
        expired.setCanExpire(1);
        expired.setExpireTime(System.currentTimeMillis() - 1000);
        users.save(expired);
        assertFalse("expired", signedIn(signIn(user("expired", true, true), "expired")));

        User locked = new User();
        locked.setUserId("locked");
        users.save(locked);
        LockoutManager.getInstance().lock("locked");
        assertFalse("locked", signedIn(signIn(user("locked", true, true), "locked")));
    }

    @Test
    public void ldapDisabledRefuses() throws Exception {
        String dn = user("noldap", true, true);
        directory.configureRetain(false);
        assertFalse(signedIn(signIn(dn, "noldap")));
    }
}
