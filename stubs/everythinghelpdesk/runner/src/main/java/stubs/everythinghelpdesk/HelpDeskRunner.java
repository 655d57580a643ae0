/*
 * Runner for the EverythingHelpDesk stand-in (the help desk can't be had): does what the help
 * desk's Spring Security configuration does and no more. It builds HelpDeskFilter with its
 * services, an authentication manager with HelpDeskPreAuthenticatedAuthenticationProvider and the
 * core's Spring Security 3 authentication service, sends a request from the address given on the
 * command line through the filter, and prints the authentication and the session and application
 * attributes the help desk's pages read.
 *
 * Usage: HelpDeskRunner <ip>   (-Dkshield.url=..., default http://127.0.0.1:8485)
 */
package stubs.everythinghelpdesk;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpSession;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

import cz.drabevex.kshield.integration.everythinghelpdesk.HelpDeskFilter;
import cz.drabevex.kshield.integration.everythinghelpdesk.HelpDeskPreAuthenticatedAuthenticationProvider;
import cz.drabevex.kshield.springsecurity3.SpringAuthenticationServiceImpl;

public class HelpDeskRunner {

    public static void main(String[] args) throws Exception {
        HelpDeskSample helpDesk = new HelpDeskSample();
        SpringAuthenticationServiceImpl service = new SpringAuthenticationServiceImpl(
                System.getProperty("kshield.url", "http://127.0.0.1:8485"));
        service.afterPropertiesSet();
        HelpDeskPreAuthenticatedAuthenticationProvider provider = new HelpDeskPreAuthenticatedAuthenticationProvider();
        provider.setUserRoleService(helpDesk.userRoleService);

        HelpDeskFilter filter = new HelpDeskFilter();
        filter.setAuthenticationService(service);
        filter.setAuthenticationManager(new ProviderManager(Collections.<AuthenticationProvider>singletonList(provider)));
        filter.setLicenseService(helpDesk.licenseService);
        filter.setGroupService(helpDesk.groupService);
        filter.setUserRoleService(helpDesk.userRoleService);
        filter.setUserRoleGroupService(helpDesk.userRoleGroupService);
        filter.afterPropertiesSet();

        // the help desk's web application folder, as its container has (no licence file in it)
        File webApp = Files.createTempDirectory("ehelpdesk").toFile();
        webApp.deleteOnExit();
        MockServletContext application = new MockServletContext(webApp.getPath(), new FileSystemResourceLoader());
        MockHttpServletRequest request = new MockHttpServletRequest(application, "GET", "/ehelpdesk/home.glml");
        request.setRemoteAddr(args[0]);
        filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());

        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        System.out.println("authentication: " + (auth != null ? auth.getName() : "none (refused)"));
        HttpSession session = request.getSession(false);
        if (session != null) {
            for (String name : new String[] {"SPRING_SECURITY_LAST_USERNAME", "User", "UserToken", "showEhdAssetTracker"}) {
                System.out.println("session " + name + ": " + session.getAttribute(name));
            }
        }
        System.out.println("application licenseExists: " + application.getAttribute("licenseExists"));
        service.destroy();
    }
}
