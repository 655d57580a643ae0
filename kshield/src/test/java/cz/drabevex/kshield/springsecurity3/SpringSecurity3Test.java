/*
 * Runs the Spring Security 3 integration in an annotation-config context. The kshield.url property
 * points at a StandInServer, an InMemoryUserDetailsManager holds jnovak, and
 * SpringAuthenticationServiceImpl and SpringAuthenticationFactory are registered as classes. One
 * test drives KShieldPreAuthenticationFilter through a ProviderManager, and one calls the
 * service's authenticate directly. SecurityContextHolder is cleared before and after each test,
 * because it is bound to the thread and would otherwise carry a sign-in from one test into the
 * next.
 */
package cz.drabevex.kshield.springsecurity3;

import static cz.drabevex.kshield.StandInServer.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import javax.servlet.FilterChain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.KShieldContext;

public class SpringSecurity3Test {

    private StandInServer server;
    private AnnotationConfigApplicationContext context;

    @Before
    public void start() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
        UserDetails jnovak = new User("jnovak", "-", AuthorityUtils.createAuthorityList("ROLE_USER"));
        context = new AnnotationConfigApplicationContext();
        // Added first and before refresh(), so that PropertySourcesPlaceholderConfigurer resolves
        // kshield.url to this server's URL.
        context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("app", Collections.<String, Object>singletonMap("kshield.url", server.url)));
        // Registered before refresh(), so the beans can be wired with it; the test fetches it by
        // type later.
        context.getBeanFactory().registerSingleton("userDetailsService",
                new InMemoryUserDetailsManager(Collections.singletonList(jnovak)));
        context.register(PropertySourcesPlaceholderConfigurer.class, SpringAuthenticationServiceImpl.class,
                SpringAuthenticationFactory.class);
        context.refresh();
        SecurityContextHolder.clearContext();
    }

    @After
    public void stop() {
        context.close();
        server.close();
        SecurityContextHolder.clearContext();
    }


    @Test
    public void preAuthenticationFilterSignsInUserAtAddressAndClosesKShieldSession() throws Exception {
        InMemoryUserDetailsManager users = context.getBean(InMemoryUserDetailsManager.class);
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        // The provider turns the pre-authenticated name into UserDetails through the in-memory
        // users. If the name is missing, the lookup fails and the manager refuses.
        provider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<>(users));
        AuthenticationManager manager = new ProviderManager(Collections.singletonList(provider));
        KShieldPreAuthenticationFilter filter = new KShieldPreAuthenticationFilter();
        filter.setAuthenticationService(context.getBean(AuthenticationService.class));
        filter.setAuthenticationManager(manager);
        // Called after every setter, because the filter's own property check runs here.
        filter.afterPropertiesSet();
        final boolean[] sessionInChain = new boolean[1];
        // Records whether a KShield session is open while the rest of the chain runs.
        FilterChain chain = (request, response) -> sessionInChain[0] = KShieldContext.isKShieldSession();

        // the manager refuses the KShield user
        UserDetails jnovak = users.loadUserByUsername("jnovak");
        // The saved UserDetails is used to put jnovak back after the refusal case.
        users.deleteUser("jnovak");
        filter.doFilter(request("192.168.100.42"), new MockHttpServletResponse(), chain);
        assertNull(SecurityContextHolder.getContext().getAuthentication());
        // On refusal, no Authentication is set, the session is already closed before the chain,
        // and none is left open afterwards.
        assertFalse(sessionInChain[0]);
        assertFalse(KShieldContext.isKShieldSession());

        users.createUser(jnovak);
        filter.doFilter(request("192.168.100.42"), new MockHttpServletResponse(), chain);
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("jnovak", auth.getName());
        // The credentials are the request address with ":kshield" appended.
        assertEquals("192.168.100.42:kshield", auth.getCredentials());
        assertTrue(auth.getAuthorities().toString().contains("ROLE_USER"));
        // On success the session is open during the chain and closed again once the filter
        // returns.
        assertTrue(sessionInChain[0]);
        assertFalse(KShieldContext.isKShieldSession());
    }

    @Test
    public void serviceAuthenticatesThroughFactoryUnlessAlreadyAuthenticated() throws Exception {
        SpringAuthenticationServiceImpl service = context.getBean(SpringAuthenticationServiceImpl.class);

        assertTrue(service.authenticate(request("192.168.100.42")));
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        assertEquals("jnovak", ((UserDetails) auth.getPrincipal()).getUsername());

        Authentication other = new TestingAuthenticationToken("admin", "x", "ROLE_ADMIN");
        SecurityContextHolder.getContext().setAuthentication(other);
        // When another Authentication is already present, authenticate returns false and leaves
        // that same object in place.
        assertFalse(service.authenticate(request("192.168.100.42")));
        assertSame(other, SecurityContextHolder.getContext().getAuthentication());
    }
}
