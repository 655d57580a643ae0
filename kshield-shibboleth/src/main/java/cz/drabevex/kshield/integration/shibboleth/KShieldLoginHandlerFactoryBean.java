package cz.drabevex.kshield.integration.shibboleth;

import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import edu.internet2.middleware.shibboleth.idp.authn.LoginHandler;
import edu.internet2.middleware.shibboleth.idp.authn.provider.AbstractLoginHandler;
import edu.internet2.middleware.shibboleth.idp.config.profile.authn.AbstractLoginHandlerFactoryBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class KShieldLoginHandlerFactoryBean extends AbstractLoginHandlerFactoryBean {

    /**
     * ID of the {@link LoginHandler} to fallback to if the KeyShield SSO server authentication fails.
     */
    private String fallbackAuth;

    /**
     * KeyShield SSO Server URL.
     */
    private String serverUrl;

    /**
     * Authentication service that provides the primary user authentication.
     */
    private AuthenticationService authenticationService;

    /**
     * Additional handlers used for fallback authentication.
     */
    private List<LoginHandler> fallbackHandlers;

    @Override
    public Class<?> getObjectType() {
        return KShieldLoginHandler.class;
    }

    /**
     * Set ID of {@link LoginHandler} to fallback on in case of
     * KeyShield SSO Server authentication failure.
     *
     * @param fallbackAuth handler ID
     */
    public void setFallbackAuth(String fallbackAuth) {
        this.fallbackAuth = fallbackAuth;
    }

    /**
     * Sets the URL of the KeyShield SSO service.
     *
     * @param serverUrl URL of the KeyShield SSO service or NULL
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Sets additional handlers for fallback authentication.
     *
     * @param fallbackHandlers additional handlers for fallback authentication.
     */
    public void setFallbackHandlers(List<LoginHandler> fallbackHandlers) {
        this.fallbackHandlers = fallbackHandlers;
    }

    @Override
    protected Object createInstance() throws Exception {
        // A default service is built from serverUrl only when none was set. init() runs before the
        // handler can use it.
        if (authenticationService == null) {
            authenticationService = new DefaultAuthenticationServiceImpl(serverUrl);
            authenticationService.init();
        }
        KShieldLoginHandler handler = new KShieldLoginHandler(
                authenticationService, fallbackHandlers);

        // Supported methods are filled in after construction. The handler's fallback map is
        // already built from the handlers' own method lists by then.
        populateHandler(handler);

        return handler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void populateHandler(AbstractLoginHandler handler) {
        super.populateHandler(handler);
        if (fallbackHandlers != null) {
            for (LoginHandler fallbackHandler : fallbackHandlers) {
                // The fallback handlers' methods are advertised as this handler's own. The engine
                // therefore routes those methods here first, and the IP check runs before any
                // fallback.
                handler.getSupportedAuthenticationMethods().addAll(
                        fallbackHandler.getSupportedAuthenticationMethods());
            }
        }
        // Merging configured methods with fallback methods can repeat entries. Each method is kept
        // once, in its first position.
        removeDuplicates(handler.getSupportedAuthenticationMethods());
    }

    /**
     * Removes duplicates from list.
     *
     * @param supportedAuthenticationMethods list with duplicates.
     */
    private void removeDuplicates(List<String> supportedAuthenticationMethods) {
        Set<String> methods = new HashSet<String>();
        for(Iterator<String> it = supportedAuthenticationMethods.iterator(); it.hasNext();) {
            // HashSet.add returns false for a value already seen. For example, [A, B, A] becomes
            // [A, B].
            if(!methods.add(it.next())) it.remove();
        }
    }
}
