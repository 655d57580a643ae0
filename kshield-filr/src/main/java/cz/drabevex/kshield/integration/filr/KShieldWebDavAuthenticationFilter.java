/*
 * WebDAV variant of the Filr K-Shield filter that reaches Filr's beans through BridgeClient
 * instead of through direct references. doFilter stores the request's server name in
 * ZoneContextHolder for the length of the request, so that getZoneName can map it to a zone over
 * the bridge. loadVibeUser calls the module's user lookup the same way, using that zone. A static
 * initializer registers KShieldContext hooks shared by all instances: init sets aside an anonymous
 * authentication, start disables access checks for the thread, and close restores the stored token
 * if nothing replaced it and turns access checks back on.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.security.impl.AccessControlManagerImpl;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * WebDAV-specific {@link KShieldFilrAuthenticationFilter} for Filr integration.  
 * <p>
 * Zone and user lookups are done through {@link BridgeClient}.
 */
public class KShieldWebDavAuthenticationFilter extends KShieldFilrAuthenticationFilter {
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // the zone is resolved from the current request's server name
        ZoneContextHolder.setServerName(request.getServerName());
        // The zone context is cleared even on failure, so a pooled thread does not carry this
        // server name into the next request; the parent's finally, which clears vibeUser, runs
        // first.
        try {
            super.doFilter(request, response, chain);
        }
        finally {
            ZoneContextHolder.clear();
        }
    }

    /**
     * Parameter types for the bridged calls; they must match getZoneNameByVirtualHost(String) and
     * getVibeUserByZoneAndUsername(String, String).
     */
    private static final Class<?>[] ZONE_NAME_METHOD_PARAM_TYPES = { String.class };
    private static final Class<?>[] GET_VIBE_USER_METHOD_PARAM_TYPES = { String.class, String.class };

    @Override
    protected String getZoneName() {
        String serverName = ZoneContextHolder.getServerName();
        if (log.isDebugEnabled()) {
            log.debug("serverName: " + serverName);
        }
        try {
            // call zoneModule through the bridge
            String zoneName = (String) BridgeClient.invokeBeanWithoutContext("zoneModule", "getZoneNameByVirtualHost",
                    ZONE_NAME_METHOD_PARAM_TYPES, new String[] {serverName});
            if (log.isDebugEnabled()) {
                log.debug("zoneName: " + zoneName);
            }
            return zoneName;
        } catch (RuntimeException|Error e) {
            log.debug("Fatal error during bridge call", e);
            throw e; // fatal error
        } catch (Exception e) {
            log.debug("Unexpected error during bridge call", e);
            throw new AuthenticationServiceException("Unexpected error", e);
        }
    }

    /**
     * getZoneName runs first while the argument array is built, so a zone lookup failure
     * propagates before the user lookup is attempted.
     */
    @Override
    protected User loadVibeUser(String username) {
        try {
            // call kshieldFilrModule through the bridge
            return (User) BridgeClient.invokeBeanWithoutContext("kshieldFilrModule", "getVibeUserByZoneAndUsername",
                    GET_VIBE_USER_METHOD_PARAM_TYPES, new String[] { getZoneName(), username });
        } catch (RuntimeException|Error e) {
            log.debug("Fatal error during bridge call", e);
            throw e; // fatal error
        } catch (Exception e) {
            log.debug("Unexpected error during bridge call", e);
            throw new AuthenticationServiceException("Unexpected error", e);
        }
    }

    /**
     * Holds the anonymous token set aside by the init hook until the close hook handles it; being
     * static like the hooks, it is per thread and not per filter.
     */
    protected static final ThreadLocal<Authentication> storedAuth = new ThreadLocal<Authentication>();

    static {
        // an anonymous authentication is set aside while the kshield session
        // runs and restored when it closes, if no other authentication was set
        KShieldContext.addInitHook(new Runnable() {
            @Override
            public void run() {
                Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
                // Only an anonymous token is set aside and the context cleared; any other
                // authentication stays in place.
                if (authentication instanceof AnonymousAuthenticationToken) {
                    storedAuth.set(authentication);
                    SecurityContextHolder.clearContext();
                }
            }
        });
        KShieldContext.addStartHook(new Runnable() {
            @Override
            public void run() {
                AccessControlManagerImpl.temporarilyDisableAccessCheckForThisThread();
            }
        });
        KShieldContext.addCloseHook(new Runnable() {
            @Override
            public void run() {
                // The stored token is restored only if the context is empty at close, so an
                // authentication set during the session takes precedence.
                if (SecurityContextHolder.getContext().getAuthentication() == null) {
                    Authentication auth = storedAuth.get();
                    if (auth != null) {
                        SecurityContextHolder.getContext().setAuthentication(auth);
                    }
                }
                // Removed in every case so the next request on this thread starts with no stored
                // token.
                storedAuth.remove();
                // Pairs with temporarilyDisableAccessCheckForThisThread in the start hook.
                AccessControlManagerImpl.bringAccessCheckBackToNormalForThisThread();
            }
        });
    }
}
