/*
 * Runner for the Filr stand-in (Filr can't be had): does Filr's part and no more. It creates the
 * plug-in's beans as Filr's Spring configuration does, sends a request from the address given on
 * the command line through the web and the WebDAV filters, asks the WebDAV handler to
 * authenticate, opens a net-folder session, and prints each outcome.
 *
 * Usage: FilrRunner <ip> [--proxy]   (-Dkshield.url=..., default http://127.0.0.1:8485)
 */
package stubs.filr.runner;

import java.util.Collections;

import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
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

        // web sign-in
        KShieldFilrAuthenticationServiceFactory factory = new KShieldFilrAuthenticationServiceFactory();
        factory.setUrl(url);
        factory.setZoneModule(vibe.zoneModule);
        factory.afterPropertiesSet();
        KShieldFilrAuthenticationFilter web = new KShieldFilrAuthenticationFilter();
        configure(web, factory.getObject(), manager, vibe, module, proxy);
        MockHttpServletRequest request = request(ip);
        ZoneContextHolder.setServerName(request.getServerName());
        web.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        ZoneContextHolder.clear();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        System.out.println("web sign-in: " + describe(auth));

        // net folder opened for the signed-in user, else for the guest
        RequestContext context = new RequestContext("kablink", "guest", null).resolve();
        if (auth != null) {
            context.setUser(vibe.jnovak);
        }
        RequestContextHolder.setRequestContext(context);
        KShieldResourceDriverManagerImpl drivers = new KShieldResourceDriverManagerImpl();
        AclResourceDriver netFolder = new AclResourceDriver("netfolder1",
                new ResourceDriverConfig("proxyadmin", "proxy-secret"));
        System.out.println("net folder: " + drivers.getSession(netFolder, ResourceDriverManager.FileOperation.READ_FILE, null));
        KShieldContext.closeKShieldSession();
        SecurityContextHolder.clearContext();
        RequestContextHolder.setRequestContext(null);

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
        KShieldContext.closeKShieldSession();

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

    /** Filr's users as Spring Security sees them */
    private static AuthenticationManager authenticationManager(final VibeSample vibe) {
        UserDetailsService users = username -> new User(vibe.profileDao.findUserByName(username, "kablink").getName(),
                "", AuthorityUtils.createAuthorityList("ROLE_USER"));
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
