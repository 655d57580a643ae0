/*
 * Runs HelpDeskFilter end to end on one mock request and checks what it leaves behind: the Spring
 * Security authentication, attributes on the session the filter created, and attributes on the
 * shared servlet context. Each test calls signIn. It starts a StandInServer from a copy of
 * StandInServer.TABLE with the screen name swapped, wires a fresh filter to an authentication
 * service pointed at that server and to the HelpDeskSample services, and runs the filter once.
 * signIn stores the resulting session in a field, so every assertion on session refers to the
 * signIn call just before it.
 */
package cz.drabevex.kshield.integration.everythinghelpdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.springsecurity3.SpringAuthenticationServiceImpl;
import stubs.everythinghelpdesk.HelpDeskSample;

public class HelpDeskFilterTest {

    /**
     * Shared by every signIn within a test, so an attribute the filter sets on the context, such
     * as licenseExists, is read from here after the call.
     */
    private final MockServletContext application = new MockServletContext();
    /**
     * Set by each signIn from the request without creating a session; null means the filter made
     * none.
     */
    private HttpSession session;

    @After
    public void clear() {
        // The security context is held per thread, so clearing it keeps one test's authentication
        // away from the next test.
        SecurityContextHolder.clearContext();
    }

    /** Signs in the KShield user at 192.168.100.42, of the given screen name, as the help desk's chain does */
    private Authentication signIn(String screenName, AuthenticationProvider... otherProviders) throws Exception {
        // String.replace swaps each exact occurrence; if TABLE lacked this exact text, the table
        // would be used unchanged and the user would stay jnovak.
        String table = StandInServer.TABLE.replace("\"screenName\": \"jnovak\"", "\"screenName\": \"" + screenName + "\"");
        try (StandInServer server = new StandInServer(table, null)) {
            HelpDeskSample helpDesk = new HelpDeskSample();
            SpringAuthenticationServiceImpl service = new SpringAuthenticationServiceImpl(server.url);
            // The service here and the filter below are initialised by hand, after all their
            // setters and before first use.
            service.afterPropertiesSet();
            HelpDeskPreAuthenticatedAuthenticationProvider provider = new HelpDeskPreAuthenticatedAuthenticationProvider();
            provider.setUserRoleService(helpDesk.userRoleService);
            HelpDeskFilter filter = new HelpDeskFilter();
            filter.setAuthenticationService(service);
            List<AuthenticationProvider> providers = new ArrayList<AuthenticationProvider>(Arrays.asList(otherProviders));
            // Placed at index 0 so the ProviderManager asks the help desk provider first; an extra
            // provider only decides the token when the help desk provider gives no authentication
            // for it.
            providers.add(0, provider);
            filter.setAuthenticationManager(new ProviderManager(providers));
            filter.setLicenseService(helpDesk.licenseService);
            filter.setGroupService(helpDesk.groupService);
            filter.setUserRoleService(helpDesk.userRoleService);
            filter.setUserRoleGroupService(helpDesk.userRoleGroupService);
            filter.afterPropertiesSet();

            // Cleared again right before filtering, so a second signIn in the same test starts
            // unauthenticated instead of keeping the first user.
            SecurityContextHolder.clearContext();
            MockHttpServletRequest request = new MockHttpServletRequest(application);
            request.setRemoteAddr("192.168.100.42");
            filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
            // getSession(false) reads the filter's session without creating one, which lets a test
            // tell that no session was made.
            session = request.getSession(false);
            // Destroyed before the authentication is read; try-with-resources then closes the
            // server.
            service.destroy();
            return SecurityContextHolder.getContext().getAuthentication();
        }
    }

    /**
     * jnovak gets only ROLE_USER, and the filter records the name both as Spring's last user name
     * and as the help desk User, with the token KSHIELD; with the sample's licence service it
     * marks the servlet context as having no licence.
     */
    @Test
    public void signsInAndSetsPageAttributesWithoutLicence() throws Exception {
        Authentication auth = signIn("jnovak");
        assertEquals("jnovak", auth.getName());
        assertTrue(auth.isAuthenticated());
        assertEquals("[ROLE_USER]", auth.getAuthorities().toString());
        assertEquals("jnovak", session.getAttribute("SPRING_SECURITY_LAST_USERNAME"));
        assertEquals("jnovak", session.getAttribute("User").toString());
        assertEquals("KSHIELD", session.getAttribute("UserToken"));
        assertEquals(Boolean.FALSE, application.getAttribute("licenseExists"));
    }

    /**
     * An unknown screen name gives no authentication and no session. A mixed-case name keeps its
     * case in the authentication, while the help desk user found is the lower-cased jnovak.
     */
    @Test
    public void unknownNameRefusedAndLookupLowerCased() throws Exception {
        assertNull(signIn("nobody-here"));
        assertNull(session);
        assertEquals("JNovak", signIn("JNovak").getName());
        assertEquals("jnovak", session.getAttribute("User").toString());
    }

    /**
     * The extra provider accepts any name with no authorities, so nobody-here is signed in, yet no
     * help desk User is put into the session.
     */
    @Test
    public void nameWithoutHelpDeskUserSignedInByAnotherProvider() throws Exception {
        PreAuthenticatedAuthenticationProvider any = new PreAuthenticatedAuthenticationProvider();
        any.setPreAuthenticatedUserDetailsService(token -> new User(token.getName(), "", AuthorityUtils.NO_AUTHORITIES));
        assertEquals("nobody-here", signIn("nobody-here", any).getName());
        assertNull(session.getAttribute("User"));
    }

    /**
     * With the sample's roles, admin and jnovak get the asset tracker and pkral does not; each
     * signIn replaces session, so each assertion reads the flag set by the sign-in just before it.
     */
    @Test
    public void assetTrackerForAdministratorAndThroughRoleGroups() throws Exception {
        signIn("admin");
        assertEquals(true, session.getAttribute("showEhdAssetTracker"));
        signIn("jnovak");
        assertEquals(true, session.getAttribute("showEhdAssetTracker"));
        signIn("pkral");
        assertEquals(false, session.getAttribute("showEhdAssetTracker"));
    }
}
