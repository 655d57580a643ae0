/*
 * Tests the Filr integration: the web and WebDAV sign-in filters, the WebDAV auth handler, the
 * resource driver manager that chooses between user-mode and proxy-mode net folder sessions, and
 * debug logging. Sign-ins run a real filter against a StandInServer with a ProviderManager that
 * accepts any pre-authenticated name. The end of the filter chain plays a page that opens a net
 * folder session as guest and records its description in pageNetFolder. State lives in thread-held
 * holders (SecurityContextHolder, RequestContextHolder, ZoneContextHolder, KShieldContext), which
 * signIn and stop reset so tests do not see each other's state. vibe must run before service or
 * signIn, because both read its zone module and module.
 */
package cz.drabevex.kshield.integration.filr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.domain.ResourceDriverConfig;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.fi.connection.ResourceDriverManager;
import org.kablink.teaming.fi.connection.acl.AclResourceDriver;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.Request;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import stubs.filr.VibeSample;

public class FilrPluginTest {

    /**
     * Started fresh for each test from the unchanged table, whose user is jnovak.
     */
    private StandInServer server;
    /**
     * Replaced by each vibe call; its password argument is the Vibe password a sign-in hands over,
     * and null means there is none.
     */
    private VibeSample vibe;
    /**
     * Rebuilt with each VibeSample, so it always uses that sample's DAOs and modules.
     */
    private KShieldFilrModule module;
    /** The net folder session the page (the chain's end) opened for the guest */
    private String pageNetFolder;

    @Before
    public void start() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
        SecurityContextHolder.clearContext();
    }

    @After
    public void stop() {
        server.close();
        // Ends any KShield session a test left open, so proxy-mode choices do not carry into the
        // next test.
        KShieldContext.closeKShieldSession();
        SecurityContextHolder.clearContext();
        // The request context is also thread-held; clearing it keeps a resolved user from leaking
        // into later driver-manager calls.
        RequestContextHolder.setRequestContext(null);
    }

    private void vibe(String password) {
        vibe = new VibeSample(password);
        module = new KShieldFilrModule();
        module.setCoreDao(vibe.coreDao);
        module.setProfileDao(vibe.profileDao);
        module.setProfileModule(vibe.profileModule);
        module.setLdapModule(vibe.ldapModule);
    }

    /**
     * The zone module must be set before afterPropertiesSet, and getObject is read only after
     * that; it gives the service the filter uses.
     */
    private ServletAuthenticationService service(KShieldFilrAuthenticationServiceFactory factory) throws Exception {
        factory.setZoneModule(vibe.zoneModule);
        factory.afterPropertiesSet();
        return factory.getObject();
    }

    private <F extends KShieldFilrAuthenticationFilter> Authentication signIn(F filter, ServletAuthenticationService service,
            boolean proxy, String host, String ip) throws Exception {
        // This provider accepts any name with no authorities, so whether a sign-in succeeds is
        // decided by the filter and the authentication service, not by a user store.
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<>(username ->
                new org.springframework.security.core.userdetails.User(username, "", AuthorityUtils.NO_AUTHORITIES)));
        filter.setAuthenticationManager(new ProviderManager(Collections.singletonList(provider)));
        filter.setAuthenticationService(service);
        filter.setZoneModule(vibe.zoneModule);
        filter.setKShieldFilrModule(module);
        filter.setProxyModeEnabled(proxy);
        filter.afterPropertiesSet();
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ssf/a/");
        // The server name selects the zone: the same host is given to ZoneContextHolder, as in
        // zonesWithConnectorValidators, where zone2.example picks the second zone.
        request.setServerName(host);
        request.setRemoteAddr(ip);
        ZoneContextHolder.setServerName(host);
        // Stands in for the page: as guest of zone kablink it opens a net folder session while the
        // filter's KShield session, if any, is still open, then clears the request context again.
        filter.doFilter(request, new MockHttpServletResponse(), (req, res) -> {
            RequestContextHolder.setRequestContext(new RequestContext("kablink", "guest", null).resolve());
            pageNetFolder = get(new KShieldResourceDriverManagerImpl(),
                    new AclResourceDriver("nf", new ResourceDriverConfig("proxyadmin", "pw")));
            RequestContextHolder.setRequestContext(null);
        });
        // Cleared after the chain so the host does not leak into the next sign-in; the result is
        // whatever the filter left in the security context.
        ZoneContextHolder.clear();
        return SecurityContextHolder.getContext().getAuthentication();
    }

    private Authentication webSignIn(KShieldFilrAuthenticationServiceFactory factory, boolean proxy, String host)
            throws Exception {
        return signIn(new KShieldFilrAuthenticationFilter(), service(factory), proxy, host, "192.168.100.42");
    }

    private KShieldFilrAuthenticationServiceFactory factory(String url) {
        KShieldFilrAuthenticationServiceFactory factory = new KShieldFilrAuthenticationServiceFactory();
        factory.setUrl(url);
        return factory;
    }

    /**
     * With a Vibe password, jnovak is signed in carrying it as credentials and the page gets a
     * proxy-mode session. Without one and with proxy mode off, nobody is signed in and the page
     * gets a user-mode session as guest. With proxy mode on, the credentials are the client
     * address followed by :kshield.
     */
    @Test
    public void webSignInInUserModeOrProxyMode() throws Exception {
        vibe("vibe-secret");
        Authentication auth = webSignIn(factory(server.url), false, "localhost");
        assertEquals("jnovak", auth.getName());
        assertEquals("vibe-secret", auth.getCredentials());
        assertEquals("proxy-mode session on nf as proxyadmin", pageNetFolder);

        vibe(null);
        // The first sign-in's authentication is still in the context; clearing it lets the
        // assertNull below see the filter's own result.
        SecurityContextHolder.clearContext();
        assertNull("no Vibe password and no proxy mode", webSignIn(factory(server.url), false, "localhost"));
        assertEquals("user-mode session on nf as guest", pageNetFolder);
        assertEquals("192.168.100.42:kshield", webSignIn(factory(server.url), true, "localhost").getCredentials());
    }

    @Test
    public void zonesWithConnectorValidators() throws Exception {
        vibe("vibe-secret");
        KShieldFilrAuthenticationServiceFactory oneZone = new KShieldFilrAuthenticationServiceFactory();
        oneZone.setZoneToUrl(Collections.singletonMap("kablink", server.url));
        oneZone.setZoneToSSOConnectors(Collections.singletonMap("kablink", "ad1, ad2"));
        // Zone kablink accepts only the connectors ad1 and ad2, while the table's user comes
        // through connector edir1, so the sign-in is refused.
        assertNull("connector edir1 is not the zone's", webSignIn(oneZone, false, "localhost"));

        vibe.profileDao.addUser("zone2", new User("zuser", "zone2-secret", null));
        // The second server's table has connector ad1 and user zuser, whose Vibe password in zone2
        // is zone2-secret.
        String zone2Table = StandInServer.TABLE.replace("edir1", "ad1").replace("\"screenName\": \"jnovak\"",
                "\"screenName\": \"zuser\"");
        try (StandInServer zone2 = new StandInServer(zone2Table, null)) {
            Map<String, String> urls = new LinkedHashMap<String, String>();
            urls.put("kablink", server.url);
            urls.put("zone2", zone2.url);
            Map<String, String> connectors = new LinkedHashMap<String, String>();
            connectors.put("kablink", "edir1");
            // Configured as AD1, yet it matches the table's ad1, so connector names are compared
            // without regard to case.
            connectors.put("zone2", "AD1");
            KShieldFilrAuthenticationServiceFactory zones = new KShieldFilrAuthenticationServiceFactory();
            zones.setZoneToUrl(urls);
            zones.setZoneToSSOConnectors(connectors);
            // The host zone2.example picks zone2, with its server URL and its connector list.
            Authentication auth = webSignIn(zones, false, "zone2.example");
            assertEquals("zuser", auth.getName());
            assertEquals("zone2-secret", auth.getCredentials());
        }
    }

    /**
     * After a WebDAV filter sign-in, the handler signs jnovak in again by address and sets the
     * existing anonymous authentication aside for as long as the KShield session runs; closing the
     * session restores that same token. A request from another address gets no user and leaves the
     * anonymous token in place.
     */
    @Test
    public void webDavSignInSetsAnonymousAsideDuringSession() throws Exception {
        vibe("vibe-secret");
        ServletAuthenticationService service = service(new KShieldWebDavAuthenticationServiceFactory() {
            {
                setUrl(server.url);
            }
        });
        // The handler is built with no arguments; the zone module, module and service are
        // registered with BridgeClient under these names before it is used.
        BridgeClient.registerBean("zoneModule", vibe.zoneModule);
        BridgeClient.registerBean("kshieldFilrModule", module);
        BridgeClient.registerBean("kshieldAuthenticationService", service);
        assertEquals("jnovak", signIn(new KShieldWebDavAuthenticationFilter(), service, false, "localhost",
                "192.168.100.42").getName());

        Authentication anonymous = new AnonymousAuthenticationToken("dav", "anonymous",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));
        SecurityContextHolder.getContext().setAuthentication(anonymous);
        assertEquals("jnovak", new KShieldWebDavAuthHandler().authenticate(null, request("192.168.100.42")));
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        KShieldContext.closeKShieldSession();
        assertSame(anonymous, SecurityContextHolder.getContext().getAuthentication());

        assertNull(new KShieldWebDavAuthHandler().authenticate(null, request("192.168.100.43")));
        assertSame(anonymous, SecurityContextHolder.getContext().getAuthentication());
    }

    /**
     * A WebDAV request that answers only the authorization, for user dav, and the given client
     * address; no other method is overridden.
     */
    private static Request request(final String ip) {
        return new Request() {
            @Override
            public Auth getAuthorization() {
                return new Auth("dav");
            }

            @Override
            public String getRemoteAddr() {
                return ip;
            }
        };
    }

    /**
     * The driver manager opens a proxy-mode session, as the folder's proxyadmin, only inside a
     * KShield session or for a user pre-authenticated with a KShield credential; otherwise it
     * opens a user-mode session as the request's user.
     */
    @Test
    public void netFolderProxySessionForKShieldUsersOnly() throws Exception {
        KShieldResourceDriverManagerImpl drivers = new KShieldResourceDriverManagerImpl();
        AclResourceDriver netFolder = new AclResourceDriver("nf", new ResourceDriverConfig("proxyadmin", "pw"));
        RequestContext context = new RequestContext("kablink", "jnovak", null).resolve();
        context.getUser().setPassword("vibe-secret");
        RequestContextHolder.setRequestContext(context);

        assertEquals("user-mode session on nf as jnovak", get(drivers, netFolder));
        KShieldContext.startKShieldSession();
        assertEquals("proxy-mode session on nf as proxyadmin", get(drivers, netFolder));
        KShieldContext.closeKShieldSession();
        // A password ending in :kshield is not enough on its own: with a username-password
        // authentication it still counts as a local sign-in.
        context.getUser().setPassword("local-secret:kshield");
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("jnovak", null));
        assertEquals("a local sign-in", "user-mode session on nf as jnovak", get(drivers, netFolder));
        context.getUser().setPassword("192.168.100.42:kshield");
        SecurityContextHolder.getContext().setAuthentication(
                new PreAuthenticatedAuthenticationToken("jnovak", "192.168.100.42:kshield"));
        // Even the explicit user-mode call answers with a proxy-mode session for such a user.
        assertEquals("proxy-mode session on nf as proxyadmin", drivers.openSessionUserMode(netFolder).toString());
    }

    @Test
    public void passwordsStayOutOfTheDebugLog() throws Exception {
        final StringBuilder log = new StringBuilder();
        // Collects only each record's raw message text, one per line.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger filr = Logger.getLogger("cz.drabevex.kshield.integration.filr");
        // Lowered to FINE so the integration's debug messages reach the handler.
        filr.setLevel(Level.FINE);
        filr.addHandler(handler);
        try {
            vibe("vibe-secret");
            webSignIn(factory(server.url), false, "localhost");
            RequestContext context = new RequestContext("kablink", "jnovak", null).resolve();
            context.getUser().setPassword("vibe-secret");
            RequestContextHolder.setRequestContext(context);
            get(new KShieldResourceDriverManagerImpl(), new AclResourceDriver("nf", new ResourceDriverConfig("proxyadmin", "pw")));
        } finally {
            filr.removeHandler(handler);
            // Removing the handler and setting the level to null, so the logger inherits its
            // parent's level again, leaves logging unchanged for the rest of the run.
            filr.setLevel(null);
        }
        // Both the web sign-in and the net folder session must log their credentials masked as
        // [PROTECTED], and the Vibe password must appear nowhere.
        assertTrue(log.toString(), log.toString().contains("cred: [PROTECTED]"));
        assertTrue(log.toString(), log.toString().contains("decryptedPassword: [PROTECTED]"));
        assertFalse(log.toString(), log.toString().contains("vibe-secret"));
    }

    /**
     * Asks for a session to read a file; its toString describes mode, folder and user, for example
     * user-mode session on nf as jnovak.
     */
    private static String get(ResourceDriverManager drivers, AclResourceDriver driver) {
        return drivers.getSession(driver, ResourceDriverManager.FileOperation.READ_FILE, null).toString();
    }
}
