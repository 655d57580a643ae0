/*
 * Runs the KShield NetIQ authentication classes as the identity server would and checks the status
 * and principal each one reports. Each test builds a class from props and two user stores: AD
 * holds other and LDAP holds jnovak, so a principal naming LDAP shows the mapped name was found in
 * the second store. The classes sign in by client address through the StandInServer. Otherwise
 * they fall back to password handling, which reads the posted user ID and password.
 */
package cz.drabevex.kshield.integration.netiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.authentication.local.LocalAuthenticationClass;
import com.novell.nidp.authentication.local.PasswordClass;
import com.novell.nidp.authentication.local.ProtectedPasswordClass;
import com.novell.nidp.common.authority.UserAuthority;

import cz.drabevex.kshield.StandInServer;

public class NetIQClassesTest {

    private StandInServer server;
    private final ArrayList<UserAuthority> stores = new ArrayList<UserAuthority>();
    private final Properties props = new Properties();

    @Before
    public void start() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
        UserAuthority ad = new UserAuthority("AD");
        ad.addUser("other", "x");
        UserAuthority ldap = new UserAuthority("LDAP");
        ldap.addUser("jnovak", "secret");
        stores.add(ad);
        stores.add(ldap);
        props.setProperty("kshieldUrl", server.url);
        // The mapped name is looked up by this attribute, which gives principals such as
        // cn=jnovak.
        props.setProperty("usernameAttribute", "cn");
    }

    @After
    public void stop() {
        server.close();
    }

    /** Runs the class as the identity server does; answers "status principal" */
    private String authenticate(LocalAuthenticationClass auth, String ip, String... credentials) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/nidp/app/login");
        request.setRemoteAddr(ip);
        // Credentials are posted only when exactly two are given; otherwise the request carries
        // none, like a first visit to the login page.
        if (credentials.length == 2) {
            request.addParameter("Ecom_User_ID", credentials[0]);
            request.addParameter("Ecom_Password", credentials[1]);
        }
        auth.initializeRequest(request, new MockHttpServletResponse(), new NIDPSession(), new NIDPSessionData(), false, null);
        // Joins the status authenticate returns with the principal, for example 0 cn=jnovak (LDAP)
        // for a sign-in and 6 null when nobody is signed in.
        return auth.authenticate() + " " + auth.getPrincipal();
    }

    /**
     * The connector ID given as EDIR1 still matches. At .42 jnovak is signed in by address. At .43
     * nobody is signed in unless the posted password is right, and a wrong password gives status
     * 2.
     */
    @Test
    public void kshieldClassSignsInOrFallsBack() {
        props.setProperty("LDAP.connectorID", "EDIR1");
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new KShieldClass(props, stores), "192.168.100.42"));
        assertEquals("6 null", authenticate(new KShieldClass(props, stores), "192.168.100.43"));
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new KShieldClass(props, stores), "192.168.100.43", "jnovak", "secret"));
        assertEquals("2 null", authenticate(new KShieldClass(props, stores), "192.168.100.43", "jnovak", "wrong"));
    }

    /**
     * With connector ad1 configured, the address sign-in is refused by both classes; with edir1 it
     * succeeds.
     */
    @Test
    public void connectorMapRefusesOtherConnector() {
        props.setProperty("LDAP.connectorID", "ad1");
        assertEquals("6 null", authenticate(new KShieldClass(props, stores), "192.168.100.42"));
        assertEquals("6 null", authenticate(new SimpleKShieldClass(props, stores), "192.168.100.42"));
        props.setProperty("LDAP.connectorID", "edir1");
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new SimpleKShieldClass(props, stores), "192.168.100.42"));
    }

    /**
     * fallbackClass accepts a short name such as ProtectedPasswordClass or a full class name; a
     * name that does not resolve leaves PasswordClass as the fallback.
     */
    @Test
    public void fallbackClassByShortOrFullNameElsePasswordClass() {
        props.setProperty("fallbackClass", "ProtectedPasswordClass");
        assertEquals(ProtectedPasswordClass.class, new KShieldClass(props, stores).proxyAuth.getClass());
        props.setProperty("fallbackClass", SimpleKShieldClass.class.getName());
        assertEquals(SimpleKShieldClass.class, new KShieldClass(props, stores).proxyAuth.getClass());
        props.setProperty("fallbackClass", "NoSuchClass");
        assertEquals(PasswordClass.class, new KShieldClass(props, stores).proxyAuth.getClass());
    }

    /**
     * With no address match and no credentials, the simple class signs nobody in and asks for the
     * login page, pointing back at the login URL; a fresh instance then accepts the posted
     * password.
     */
    @Test
    public void simpleClassShowsLoginPageThenTakesPostedPassword() {
        SimpleKShieldClass simple = new SimpleKShieldClass(props, stores);
        assertEquals("6 null", authenticate(simple, "192.168.100.43"));
        assertEquals("login {url=http://localhost:80/nidp/app/login}", simple.getPageToShow().toString());
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new SimpleKShieldClass(props, stores), "192.168.100.43", "jnovak", "secret"));
    }

    /**
     * Both password classes try the address first, the protected one then takes the posted
     * password, and with no kshieldUrl property the URL stays null.
     */
    @Test
    public void passwordClassesTryKShieldFirst() {
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new KShieldPasswordClass(props, stores), "192.168.100.42"));
        assertEquals("0 cn=jnovak (LDAP)", authenticate(new KShieldProtectedPasswordClass(props, stores), "192.168.100.42"));
        KShieldProtectedPasswordClass fallback = new KShieldProtectedPasswordClass(props, stores);
        assertEquals("0 cn=jnovak (LDAP)", authenticate(fallback, "192.168.100.43", "jnovak", "secret"));
        assertNull(new KShieldPasswordClass(new Properties(), stores).kshieldUrl);
    }
}
