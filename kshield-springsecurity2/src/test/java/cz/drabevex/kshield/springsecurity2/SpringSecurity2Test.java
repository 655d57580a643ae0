/*
 * Tests the Spring Security 2 integration against a KShield server that each test starts on a
 * loopback port with the shared session table. The start method builds an in-memory store with one
 * user holding ROLE_USER. It wires that store through a SpringAuthenticationFactory into a
 * SpringAuthenticationServiceImpl pointed at the server. One test drives
 * KShieldPreAuthenticationFilter through a ProviderManager, and the other calls the service
 * directly. The security context is thread-bound static state, so it is cleared before and after
 * every test to keep one test's sign-in from leaking into another.
 */
package cz.drabevex.kshield.springsecurity2;

import static cz.drabevex.kshield.StandInServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.userdetails.memory.InMemoryDaoImpl;
import org.springframework.security.userdetails.memory.UserMap;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.integration.KShieldContext;

public class SpringSecurity2Test {

    private StandInServer server;
    private SpringAuthenticationServiceImpl service;
    /**
     * Kept as a field because the pre-authentication test wires the same store into its provider,
     * so both routes resolve the same user.
     */
    private InMemoryDaoImpl users;

    @Before
    public void start() throws Exception {
        // With a null key the server takes requests without an API key, so a service built from
        // the URL alone is accepted.
        server = new StandInServer(StandInServer.TABLE, null);
        UserMap map = new UserMap();
        // The tests read back only the name and the ROLE_USER authority; the password takes no
        // part in the sign-ins here.
        map.addUser(new User("jnovak", "-", true, true, true, true,
                new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_USER")}));
        users = new InMemoryDaoImpl();
        users.setUserMap(map);
        service = new SpringAuthenticationServiceImpl(server.url);
        service.setAuthenticationFactory(new SpringAuthenticationFactory(users));
        // Called after the factory is set, in the order a Spring container would use, so the
        // service starts fully wired.
        service.afterPropertiesSet();
        SecurityContextHolder.clearContext();
    }

    @After
    public void stop() {
        // The service is destroyed before its server is closed, the reverse of the start order.
        service.destroy();
        server.close();
        SecurityContextHolder.clearContext();
    }


    @Test
    public void preAuthenticationFilterSignsInUserAndClosesSession() throws Exception {
        // Builds the usual Spring Security 2 pre-authentication setup: the provider looks the name
        // up in the same in-memory store through the wrapper, and the manager holds only that
        // provider.
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        UserDetailsByNameServiceWrapper wrapper = new UserDetailsByNameServiceWrapper();
        wrapper.setUserDetailsService(users);
        provider.setPreAuthenticatedUserDetailsService(wrapper);
        ProviderManager manager = new ProviderManager();
        manager.setProviders(Collections.singletonList(provider));
        manager.afterPropertiesSet();
        // The filter is given both the KShield service and the manager before afterPropertiesSet
        // runs.
        KShieldPreAuthenticationFilter filter = new KShieldPreAuthenticationFilter();
        filter.setAuthenticationService(service);
        filter.setAuthenticationManager(manager);
        filter.afterPropertiesSet();

        // A one-element array lets the lambda record whether the KShield session is open while the
        // chain runs, since a lambda cannot assign a local variable.
        boolean[] sessionInChain = new boolean[1];
        filter.doFilter(request("192.168.100.42"), new MockHttpServletResponse(),
                (req, res) -> sessionInChain[0] = KShieldContext.isKShieldSession());

        // The authentication is still in the security context after doFilter returns, while the
        // KShield session is already closed, so that session spans only the chain.
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("jnovak", auth.getName());
        assertEquals("ROLE_USER", auth.getAuthorities()[0].getAuthority());
        assertTrue(sessionInChain[0]);
        assertFalse(KShieldContext.isKShieldSession());

        // The context is cleared first so a leftover sign-in cannot hide the outcome; the address
        // the table maps to null must leave no authentication.
        SecurityContextHolder.clearContext();
        filter.doFilter(request("192.168.100.43"), new MockHttpServletResponse(), (req, res) -> { });
        assertNull(SecurityContextHolder.getContext().getAuthentication());
    }

    @Test
    public void serviceAuthenticatesThroughFactoryUnlessAlreadyAuthenticated() throws Exception {
        // With an empty context the service looks the address up, builds the authentication
        // through the factory and stores it; the principal is the UserDetails from the in-memory
        // store.
        assertTrue(service.authenticate(request("192.168.100.42")));
        assertEquals("jnovak",
                ((UserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUsername());

        // An existing authentication must not be replaced: authenticate returns false and the same
        // object stays in the context, even though the address has a user.
        Authentication other = new UsernamePasswordAuthenticationToken("admin", "x",
                new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_ADMIN")});
        SecurityContextHolder.getContext().setAuthentication(other);
        assertFalse(service.authenticate(request("192.168.100.42")));
        assertSame(other, SecurityContextHolder.getContext().getAuthentication());
    }
}
