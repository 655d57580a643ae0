/*
 * Runner for the Filr stand-in (Filr can't be had): does Filr's part and no more. It creates the
 * plug-in's beans as Filr's Spring configuration does, sends a request from the address given on
 * the command line through the web filter twice (sign-in, then a second request of the session;
 * the page opens a net folder) and through the WebDAV filter, asks the WebDAV handler to
 * authenticate, and prints each outcome.
 *
 * Usage: FilrRunner <ip> [--proxy]   (-Dkshield.url=..., default http://127.0.0.1:8485)
 */
package stubs.filr.runner;

import java.util.Collections;

import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.domain.NoUserByTheNameException;
import org.kablink.teaming.domain.ResourceDriverConfig;
import org.kablink.teaming.fi.connection.ResourceDriverManager;
import org.kablink.teaming.fi.connection.acl.AclResourceDriver;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationProvider;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;

import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import cz.drabevex.kshield.integration.filr.DebugExceptionAdvice;
import cz.drabevex.kshield.integration.filr.KShieldFilrAuthenticationFilter;
import cz.drabevex.kshield.integration.filr.KShieldFilrAuthenticationServiceFactory;
import cz.drabevex.kshield.integration.filr.KShieldFilrModule;
import cz.drabevex.kshield.integration.filr.KShieldResourceDriverManagerImpl;
import cz.drabevex.kshield.integration.filr.KShieldWebDavAuthHandler;
import cz.drabevex.kshield.integration.filr.KShieldWebDavAuthenticationFilter;
import cz.drabevex.kshield.integration.filr.KShieldWebDavAuthenticationServiceFactory;
import stubs.filr.VibeSample;

public class FilrRunner {

    private static final String ZONE = "kablink";

    public static void main(String[] args) throws Exception {
        final String ip = args[0];
        boolean proxy = args.length > 1 && "--proxy".equals(args[1]);
        String url = System.getProperty("kshield.url", "http://127.0.0.1:8485");
        // in proxy mode the Vibe user has no local password to sign in with
        VibeSample vibe = new VibeSample(proxy ? null : "vibe-secret");

        KShieldFilrModule module = new KShieldFilrModule();
        module.setCoreDao(vibe.coreDao);
        module.setProfileDao(vibe.profileDao);
        module.setProfileModule(vibe.profileModule);
        module.setLdapModule(vibe.ldapModule);
        AuthenticationManager manager = authenticationManager(vibe);

        // web sign-in: two requests of one session on this thread; the chain's end plays the page
        // Filr serves, which opens a net folder as the request's user
        KShieldFilrAuthenticationServiceFactory factory = new KShieldFilrAuthenticationServiceFactory();
        factory.setUrl(url);
        factory.setZoneModule(vibe.zoneModule);
        factory.afterPropertiesSet();
        KShieldFilrAuthenticationFilter web = new KShieldFilrAuthenticationFilter();
        configure(web, factory.getObject(), manager, vibe, module, proxy);
        final KShieldResourceDriverManagerImpl drivers = new KShieldResourceDriverManagerImpl();
        final AclResourceDriver netFolder = new AclResourceDriver("netfolder1",
                new ResourceDriverConfig("proxyadmin", "proxy-secret"));
        for (final String name : new String[] { "web sign-in", "second request" }) {
            MockHttpServletRequest request = request(ip);
            ZoneContextHolder.setServerName(request.getServerName());
            RequestContextHolder.setRequestContext(requestContext(vibe));
            web.doFilter(request, new MockHttpServletResponse(), (req, res) -> System.out.println(name + ": "
                    + describe(SecurityContextHolder.getContext().getAuthentication()) + ", net folder: "
                    + drivers.getSession(netFolder, ResourceDriverManager.FileOperation.READ_FILE, null)));
            RequestContextHolder.setRequestContext(null);
            ZoneContextHolder.clear();
        }
        SecurityContextHolder.clearContext();

        // WebDAV: the beans are reached through the bridge
        KShieldWebDavAuthenticationServiceFactory davFactory = new KShieldWebDavAuthenticationServiceFactory();
        davFactory.setUrl(url);
        davFactory.afterPropertiesSet();
        BridgeClient.registerBean("zoneModule", vibe.zoneModule);
        BridgeClient.registerBean("kshieldFilrModule", module);
        BridgeClient.registerBean("kshieldAuthenticationService", davFactory.getObject());
        KShieldWebDavAuthenticationFilter dav = new KShieldWebDavAuthenticationFilter();
        configure(dav, davFactory.getObject(), manager, vibe, module, proxy);
        dav.doFilter(request(ip), new MockHttpServletResponse(), new MockFilterChain());
        System.out.println("WebDAV sign-in: " + describe(SecurityContextHolder.getContext().getAuthentication()));

        // the WebDAV library asks the handler, the request already anonymous
        SecurityContextHolder.getContext().setAuthentication(new AnonymousAuthenticationToken("dav", "anonymous",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")));
        Object user = new KShieldWebDavAuthHandler().authenticate(new Resource() {
            @Override
            public String getRealm() {
                return "filr";
            }
        }, new Request() {
            @Override
            public Auth getAuthorization() {
                return new Auth("jnovak");
            }

            @Override
            public String getRemoteAddr() {
                return ip;
            }
        });
        System.out.println("WebDAV handler: " + (user != null ? user : "refused") + ", during the session: "
                + describe(SecurityContextHolder.getContext().getAuthentication()));
        KShieldContext.closeKShieldSession();
        System.out.println("WebDAV handler: after the session: "
                + describe(SecurityContextHolder.getContext().getAuthentication()));

        // an exception of an advised bean is logged by the advice
        ProxyFactory advised = new ProxyFactory(drivers);
        advised.addAdvice(new DebugExceptionAdvice());
        try {
            ((ResourceDriverManager) advised.getProxy()).getSession(null, ResourceDriverManager.FileOperation.READ_FILE, null);
        } catch (RuntimeException e) {
            System.out.println("advised bean threw (logged by the advice): " + e);
        }
        factory.getObject().destroy();
        davFactory.getObject().destroy();
    }

    private static void configure(KShieldFilrAuthenticationFilter filter, ServletAuthenticationService service,
            AuthenticationManager manager, VibeSample vibe, KShieldFilrModule module, boolean proxy) {
        filter.setAuthenticationService(service);
        filter.setAuthenticationManager(manager);
        filter.setZoneModule(vibe.zoneModule);
        filter.setKShieldFilrModule(module);
        filter.setProxyModeEnabled(proxy);
        filter.afterPropertiesSet();
    }

    /** Filr's request context for the zone: the signed-in Vibe user, else the guest */
    private static RequestContext requestContext(VibeSample vibe) {
        RequestContext context = new RequestContext(ZONE, "guest", null).resolve();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null) {
            context.setUser(vibe.profileDao.findUserByName(auth.getName(), ZONE));
        }
        return context;
    }

    /** Filr's users as Spring Security sees them; a signed-in user becomes the web request's user */
    private static AuthenticationManager authenticationManager(final VibeSample vibe) {
        UserDetailsService users = username -> {
            org.kablink.teaming.domain.User vibeUser;
            try {
                vibeUser = vibe.profileDao.findUserByName(username, ZONE);
            } catch (NoUserByTheNameException e) {
                throw new UsernameNotFoundException(e.getMessage());
            }
            if (RequestContextHolder.getRequestContext() != null) {
                RequestContextHolder.getRequestContext().setUser(vibeUser);
            }
            return new User(vibeUser.getName(), "", AuthorityUtils.createAuthorityList("ROLE_USER"));
        };
        PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
        provider.setPreAuthenticatedUserDetailsService(new UserDetailsByNameServiceWrapper<>(users));
        return new ProviderManager(Collections.singletonList(provider));
    }

    private static MockHttpServletRequest request(String ip) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ssf/a/");
        request.setRemoteAddr(ip);
        return request;
    }

    private static String describe(Authentication auth) {
        if (auth == null) {
            return "not signed in";
        }
        if (auth instanceof AnonymousAuthenticationToken) {
            return "anonymous";
        }
        String mode = String.valueOf(auth.getCredentials()).endsWith(":kshield") ? "proxy mode" : "user mode";
        return auth.getName() + " (" + mode + ")";
    }
}
