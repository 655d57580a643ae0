package cz.drabevex.kshield.integration.shibboleth;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;

import edu.internet2.middleware.shibboleth.idp.authn.AuthenticationEngine;
import edu.internet2.middleware.shibboleth.idp.authn.LoginContext;
import edu.internet2.middleware.shibboleth.idp.authn.LoginHandler;
import edu.internet2.middleware.shibboleth.idp.authn.UsernamePrincipal;
import edu.internet2.middleware.shibboleth.idp.authn.provider.AbstractLoginHandler;
import edu.internet2.middleware.shibboleth.idp.util.HttpServletHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opensaml.util.storage.StorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the Shibboleth 2 {@link LoginHandler}
 * interface to provide Shibboleth with IP address based
 * authentication against the KeyShield SSO Server.
 * <p/>
 * The fallback to the login handler registered for the attempted
 * authentication method with the ":fallback" suffix, else for the method
 * itself, only occurs when
 * {@link AuthenticationService#createUserInfo(String)} returns <code>null</code>
 * or the client address cannot be resolved.
 */
public class KShieldLoginHandler extends AbstractLoginHandler {

    /**
     * logger.
     */
    private final Logger log = LoggerFactory.getLogger(KShieldLoginHandler.class);

    /**
     * Additional handlers used for fallback authentication, keyed by
     * authentication method.
     */
    private final Map<String, LoginHandler> fallbackHandlers;

    /**
     * Suffix appended to the attempted authentication method to name
     * the fallback authentication method.
     */
    private static final String FALLBACK_SUFFIX = ":fallback";

    /**
     * {@link AuthenticationService} used to determine the result of
     * the authentication process.
     */
    private final AuthenticationService authenticationService;

    /**
     * Constructor
     *
     * @param authenticationService the {@link AuthenticationService} used to perform authentication
     * @param fallbackHandlers      additional handlers used for fallback
     *                              authentication
     */
    public KShieldLoginHandler(AuthenticationService authenticationService, List<LoginHandler> fallbackHandlers) {
        // Construction fails fast on a missing service so a misconfigured handler never reaches a
        // login request.
        super();
        if (authenticationService == null) {
            throw new IllegalArgumentException("The KeyShield SSO authentication service may not be null");
        }
        this.authenticationService = authenticationService;

        // A null list gives an empty map. Each handler is registered under every method it
        // supports. When two handlers share a method, the later one in the list replaces the
        // earlier.
        this.fallbackHandlers = new HashMap<String, LoginHandler>(fallbackHandlers == null ? 0 : fallbackHandlers.size());
        if (fallbackHandlers != null) {
            for (LoginHandler handler : fallbackHandlers) {
                for (String method : handler.getSupportedAuthenticationMethods()) {
                    this.fallbackHandlers.put(method, handler);
                }
            }
        }
    }

    @Override
    public boolean supportsPassive() {
        // IP address checks need no user interaction, so passive requests can be served.
        return true;
    }

    @Override
    public boolean supportsForceAuthentication() {
        // A forced re-authentication cannot be honoured, because the client address would give the
        // same result again.
        return false;
    }

    @Override
    public void login(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        log.debug("Attempting to authenticate client '{}'",
                httpRequest.getRemoteAddr());
        // Only return to the engine when this handler finished the request itself. A fallback
        // handler that took over owns the response.
        if (doLogin(httpRequest, httpResponse)) {
            AuthenticationEngine.returnToAuthenticationEngine(httpRequest, httpResponse);
        }
    }

    /**
     * Attempt authentication of the client by IP address.
     *
     * @param httpRequest  current request
     * @param httpResponse current response
     * @return <code>true</code> if control should return to the authentication
     *         engine, <code>false</code> if a fallback handler took over.
     */
    private boolean doLogin(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        try {
            // The remote address is normally already a literal, so no name lookup happens. Passing
            // it through InetAddress gives the service a normalised host address string.
            InetAddress clientAddress = InetAddress.getByName(httpRequest.getRemoteAddr());
            UserInfo userInfo = authenticationService.createUserInfo(clientAddress.getHostAddress());
            if (userInfo != null) {
                log.debug("Authenticated user {} by IP address {}", userInfo.getUsername(), httpRequest.getRemoteAddr());
                // The authentication engine reads the "principal" request attribute on return to
                // learn who was authenticated.
                httpRequest.setAttribute("principal", new UsernamePrincipal(userInfo.getUsername()));
                return true;
            }

            log.debug("Client IP address {} failed authentication.", httpRequest.getRemoteAddr());
            // A null result is the only authentication failure that leads to the fallback.
            // Exceptions other than UnknownHostException propagate to the caller.
            return fallbackLogin(httpRequest, httpResponse);
        } catch (UnknownHostException e) {
            log.warn("Unable to resolve {} in to an IP address", httpRequest.getRemoteAddr());
            return fallbackLogin(httpRequest, httpResponse);
        }
    }

    /**
     * Send the client to the fallback handler for the attempted
     * authentication method after IP address authentication failure.
     *
     * @param httpRequest  current request
     * @param httpResponse current response
     * @return <code>false</code> if a fallback handler took over,
     *         <code>true</code> if an authentication error was set instead
     */
    private boolean fallbackLogin(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        // getSession() creates a session if none exists yet.
        ServletContext servletContext = httpRequest.getSession().getServletContext();
        StorageService<?, ?> storageService = HttpServletHelper.getStorageService(servletContext);
        LoginContext loginContext = HttpServletHelper.getLoginContext(
                storageService, servletContext, httpRequest);

        // The fallback is chosen by the method the engine is currently attempting, named with the
        // fallback suffix or as it is. That method is advertised as supported through the
        // factory's populateHandler.
        String attemptedAuthnMethod = loginContext.getAttemptedAuthnMethod();

        if (fallbackHandlers != null && !fallbackHandlers.isEmpty()) {
            LoginHandler fallbackHandler = fallbackHandlers.get(chooseFallbackMethod(httpRequest));
            if (fallbackHandler == null) {
                fallbackHandler = fallbackHandlers.get(attemptedAuthnMethod);
            }

            if (fallbackHandler != null) {
                // The fallback handler now drives the response. Returning false keeps login() from
                // also returning to the engine.
                fallbackHandler.login(httpRequest, httpResponse);
                return false;
            }
        }

        log.debug("Cannot find fallback login handler for method '{}'.", attemptedAuthnMethod);
        // The engine sees the "authnError" attribute when control returns to it, so the failure is
        // reported rather than silently ignored.
        httpRequest.setAttribute("authnError", "Client failed IP address authentication");
        return true;
    }

    /**
     * @param httpRequest current request
     * @return chosen authentication method
     */
    private String chooseFallbackMethod(HttpServletRequest httpRequest) {
        ServletContext servletContext = httpRequest.getSession().getServletContext();
        StorageService<?, ?> storageService = HttpServletHelper.getStorageService(servletContext);
        LoginContext loginContext = HttpServletHelper.getLoginContext(
                storageService, servletContext, httpRequest);
        return loginContext.getAttemptedAuthnMethod() + FALLBACK_SUFFIX;

    }
}
