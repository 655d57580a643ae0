/*
 * Authenticates each HTTP request against the KeyShield SSO server by the client's remote address,
 * then passes the request down the chain whether or not that succeeded, so the filter never blocks
 * anything. The service is either injected through setAuthenticationService before init runs, or
 * built in init from the serverUrl and optional serviceClass init parameters. init must finish
 * before the first doFilter call, because doFilter uses the service with no null check.
 */
package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.DefaultAuthenticationServiceImpl;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * HTTP filter which implements partial of KShield SSO integration (authenticates user by remote address)
 */
public class KShieldAuthenticationFilter implements Filter {

    /**
     * Set by setAuthenticationService or by init; it must be non-null by the time the first
     * request arrives.
     */
    private AuthenticationService authenticationService;

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filters) throws IOException, ServletException {
        // Non-HTTP requests skip authentication because the service needs an HttpServletRequest,
        // but they still reach the chain below.
        if (request instanceof HttpServletRequest) {
            HttpServletRequest httpReq = (HttpServletRequest) request;
            if (authenticationService.authenticate(httpReq)) {
                log.info("Authenticated to KeyShield SSO Server");
            }
        }
        // Runs after success, after failure and for non-HTTP requests alike, so authentication
        // only adds a principal and never stops a request.
        filters.doFilter(request, response);
    }

    public void init(FilterConfig config) throws ServletException {
        // An injected service wins: the init parameters are then ignored, and the service's own
        // init() is not called here.
        if (authenticationService == null) {
            String serverUrl = config.getInitParameter("serverUrl");
            if (serverUrl == null) {
                throw new ServletException("Missing serverUrl init parameter");
            }
            // The named class needs a public constructor taking the server URL string; any
            // reflection failure (class not found, no such constructor, or the constructor
            // throwing) is rethrown as a ServletException.
            String serviceClassName = config.getInitParameter("serviceClass");
            if (serviceClassName != null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<AuthenticationService> serviceClass = (Class<AuthenticationService>) Class.forName(serviceClassName);
                    Constructor<AuthenticationService> constructor = serviceClass.getConstructor(String.class);
                    authenticationService = constructor.newInstance(serverUrl);
                } catch (Exception e) {
                    log.error("Cannot create authentication service", e);
                    throw new ServletException("Failed create kshield authentication service instance", e);
                }
            } else {
                authenticationService = new DefaultAuthenticationServiceImpl(serverUrl);
            }
            // For DefaultAuthenticationServiceImpl, an unparseable server URL surfaces here as an
            // IllegalStateException.
            authenticationService.init();
        }
    }

    public void destroy() {
    }

    /**
     * Sets authentication service implementation to be used with this filter
     * (alternative to the serverUrl and serviceClass init parameters)
     *
     * @param authService authentication service
     */
    public void setAuthenticationService(AuthenticationService authService) {
        this.authenticationService = authService;
    }

    private static final Log log = LogFactory.getLog(KShieldAuthenticationFilter.class);
}
