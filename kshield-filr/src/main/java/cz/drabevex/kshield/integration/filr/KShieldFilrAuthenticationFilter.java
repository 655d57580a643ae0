/*
 * Pre-authentication filter that maps a K-Shield user to a Filr (vibe) user and supplies that
 * user's stored password as the credentials. getPrincipal passes the username to loadUser, which
 * looks the user up in the current zone and, if its decrypted password lacks the ":kshield"
 * marker, keeps it in the thread-local vibeUser. getPreAuthenticatedCredentials then returns that
 * decrypted password, or falls back to the inherited K-Shield credentials only when proxy mode is
 * enabled. After a successful authentication it starts the K-Shield session and writes the plain
 * credentials into the request context's user, and doFilter clears the thread-local when each
 * request ends.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.springsecurity3.KShieldPreAuthenticationFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.module.zone.ZoneModule;
import org.kablink.teaming.util.encrypt.EncryptUtil;
import org.springframework.security.core.Authentication;

/**
 * {@link KShieldPreAuthenticationFilter} implementation for Filr integration.  
 */
public class KShieldFilrAuthenticationFilter extends KShieldPreAuthenticationFilter {

    /**
     * The finally block clears vibeUser even when the chain throws, so a user found for one
     * request does not carry over to a later request served by the same pooled thread.
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (log.isDebugEnabled()) {
            log.debug("doFilter(proxyMode=" + useProxyMode() + ")");
        }
        try {
            super.doFilter(request, response, chain);
        }
        finally {
            vibeUser.remove();
        }
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) {
        super.successfulAuthentication(request, response, authResult);
        if (log.isDebugEnabled()) {
            log.debug("auth: " + authResult);
            log.debug("cred: " + (authResult.getCredentials() != null ? "[PROTECTED]" : "null"));
        }
        // The session is initialised and then started on this thread;
        // KShieldResourceDriverManagerImpl later checks KShieldContext.isKShieldSession to decide
        // on proxy-account file sessions.
        KShieldContext.initKShieldSession();
        KShieldContext.startKShieldSession();
        RequestContext reqCtx = RequestContextHolder.getRequestContext();
        // Without a request context or a user there is nothing to update, and the password is left
        // as it was.
        if (reqCtx != null) {
            User user = reqCtx.getUser();
            if (user != null) {
                // set the current vibe password, not encrypted
                user.setPassword((String) getPreAuthenticatedCredentials(request));
            }
        }
    }

    /**
     * Vibe user chosen by loadUser for the current request on this thread; while it is set, its
     * decrypted password is the credential. It is static, so every instance of this filter and its
     * subclasses shares it per thread.
     */
    protected static final ThreadLocal<User> vibeUser = new ThreadLocal<User>();

    /**
     * Priority order: the decrypted password of the user stored by loadUser, then the superclass
     * credentials if proxy mode is on, otherwise null.
     */
    @Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        if (vibeUser.get() != null) {
            log.debug("decrypting credentials");
            return EncryptUtil.decryptPasswordForMatching(vibeUser.get());
        }
        // fall back to proxy mode only if enabled
        if (useProxyMode()) {
            log.debug("fallback to default kshield credentials");
            return super.getPreAuthenticatedCredentials(request);
        }
        return null;
    }

    protected boolean useProxyMode() {
        return proxyModeEnabled;
    }

    /**
     * Returns the username only when loadUser accepts it; a null username or a rejected one gives
     * a null principal.
     */
    protected String getPrincipal(UserInfo userInfo) {
        String username = userInfo.getUsername();
        if (username != null && loadUser(username)) {
            return username;
        }
        return null;
    }

    /**
     * Returns true and stores the user when a vibe user with a non-empty password is found whose
     * decrypted password is null or lacks the ":kshield" suffix. In every other case, including no
     * user found, the result is the proxy mode flag. Example: a decrypted password "pw" selects
     * user mode and returns true; "pw:kshield" with proxy mode off returns false and leaves
     * vibeUser unset.
     */
    protected boolean loadUser(String username) {
        User user = loadVibeUser(username);
        if (user != null && user.getPassword() != null && !user.getPassword().isEmpty()) {
            log.debug("vibe user found: " + user.getName());
            // read current vibe password; unless it is marked as kshield
            // credential (ends with ":kshield") the user mode is used
            String decryptedPassword = EncryptUtil.decryptPasswordForMatching(user);
            if (decryptedPassword == null || !decryptedPassword.endsWith(":kshield")) {
                log.debug("setting vibe user to: " + user.getName());
                vibeUser.set(user);
                return true;
            }
        }
        return useProxyMode();
    }

    protected User loadVibeUser(String username) {
        return kshieldFilrModule.getVibeUserByZoneAndUsername(getZoneName(), username);
    }

    /**
     * Maps the server name held in ZoneContextHolder to a zone through the zone module's
     * virtual-host lookup; the WebDAV subclass overrides this to make the same call through the
     * bridge.
     */
    protected String getZoneName() {
        String serverName = ZoneContextHolder.getServerName();
        if (log.isDebugEnabled()) {
            log.debug("serverName: " + serverName);
        }
        String zoneName = zoneModule.getZoneNameByVirtualHost(serverName);
        if (log.isDebugEnabled()) {
            log.debug("zoneName: " + zoneName);
        }
        return zoneName;
    }

    public void setKShieldFilrModule(KShieldFilrModule kshieldModule) {
        this.kshieldFilrModule = kshieldModule;
    }

    public void setZoneModule(ZoneModule zoneModule) {
        this.zoneModule = zoneModule;
    }

    // has to be set to true to enable proxy mode
    private boolean proxyModeEnabled = false;

    /**
     * @return true if proxy mode is allowed
     */
    public boolean isProxyModeEnabled() {
        return proxyModeEnabled;
    }

    /**
     * @param proxyModeEnabled whether proxy mode is allowed
     */
    public void setProxyModeEnabled(boolean proxyModeEnabled) {
        this.proxyModeEnabled = proxyModeEnabled;
    }
    

    /*
     * =====================================================
     * Properties
     * =====================================================
     */
    
    private KShieldFilrModule kshieldFilrModule;
    
    private ZoneModule zoneModule;

}
