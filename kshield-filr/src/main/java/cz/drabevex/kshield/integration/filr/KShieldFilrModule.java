/*
 * Finds the Filr (vibe) user that matches a K-Shield username in a given zone.
 * getVibeUserByZoneAndUsername first prepares the thread state it needs: the authentication
 * thread-local, a guest request context if none exists, and a database session if none is active.
 * It then reads the user's LDAP GUID from the directory, prefers the profile user with that GUID,
 * and otherwise falls back to the local user by name as long as that user's stored GUID does not
 * conflict. The state it set up is torn down in finally, and lookup failures give null instead of
 * an exception.
 */
package cz.drabevex.kshield.integration.filr;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.dao.CoreDao;
import org.kablink.teaming.dao.ProfileDao;
import org.kablink.teaming.domain.LdapConnectionConfig;
import org.kablink.teaming.domain.NoUserByTheNameException;
import org.kablink.teaming.domain.NoWorkspaceByTheNameException;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.module.ldap.LdapModule;
import org.kablink.teaming.module.profile.ProfileModule;
import org.kablink.teaming.security.authentication.UserAccountNotActiveException;
import org.kablink.teaming.security.authentication.UserDoesNotExistException;
import org.kablink.teaming.spring.security.AuthenticationThreadLocal;
import org.kablink.teaming.util.SZoneConfig;
import org.kablink.teaming.util.SessionUtil;

/**
 * Filr-specific KShield utility methods. Main feature is reading vibe user
 * based on K-Shield authentication.
 * 
 * @see SZoneConfig
 */
public class KShieldFilrModule {

    /**
     * Return KShield-compatible vibe user.
     */
    public User getVibeUserByZoneAndUsername(String zoneName, String username) {
        User vibeUser = null;

        AuthenticationThreadLocal.init();
        boolean initContext = false;
        // no request context -> resolve one for the zone's guest user
        if (RequestContextHolder.getRequestContext() == null) {
            String guestUserName = SZoneConfig.getGuestUserName(zoneName);
            RequestContextHolder.setRequestContext(new RequestContext(zoneName, guestUserName, null).resolve());
            // Remembered so that finally removes only a context this method installed, not one the
            // caller already had.
            initContext = true;
        }

        // A session is started and stopped here only when none was active, so a caller's open
        // session keeps running.
        boolean hadSession = SessionUtil.sessionActive();

        try {
            if (!hadSession)
                SessionUtil.sessionStartup();
            // If the zone cannot be resolved here, the failure is caught below and the method
            // returns null.
            Long zoneId = getCoreDao().findTopWorkspace(zoneName).getZoneId();
            // read ldap guid for specified username
            String ldapGuid = readLdapGuidFromDirectory(username, zoneId);

            // load kshield user from filr by ldap guid
            if (ldapGuid != null && ldapGuid.length() > 0) {
                // A missing or inactive user for the GUID is not treated as an error; the name
                // lookup below is tried instead.
                try {
                    vibeUser = getProfileModule().findUserByLdapGuid(ldapGuid);
                } catch (NoUserByTheNameException|UserAccountNotActiveException e) {
                    log.debug("Cannot load vibe user", e);
                }
            }

            // load regular filr local user by username
            if (vibeUser == null) {
                // Reached when the directory gave no GUID or no user had that GUID.
                vibeUser = getProfileDao().findUserByName(username, zoneName);
                // The comparison ignores letter case, and a local user with no stored GUID is
                // kept.
                if (vibeUser != null && ldapGuid != null) {
                    String userLdapGuid = vibeUser.getLdapGuid();
                    // ignore a user whose ldap guid does not match the directory one
                    if (userLdapGuid != null && !ldapGuid.equalsIgnoreCase(userLdapGuid)) {
                        vibeUser = null;
                    }
                }
            }
        } catch (NoWorkspaceByTheNameException|NoUserByTheNameException|UserDoesNotExistException|UserAccountNotActiveException e) {
            log.debug("Cannot load vibe user", e);
            vibeUser = null;
        } catch (Exception ex) {
            vibeUser = null;
            log.warn("Unexpected error while loading Vibe user", ex);
        } finally {
            // Teardown covers only what this call set up: the session, then the request context,
            // then the authentication thread-local.
            if (!hadSession) {
                SessionUtil.sessionStop();
            }
            if (initContext) {
                RequestContextHolder.setRequestContext(null);
            }
            AuthenticationThreadLocal.clear();
        }

        return vibeUser;
    }

    /**
     * Uses the LDAP connection config whose id is stored under "ldapConnectionConfigId" in the
     * authentication thread-local, if present and loadable. A failed load is logged at warn and
     * the lookup runs without a specific config.
     */
    private String readLdapGuidFromDirectory(String username, Long zoneId) {
        LdapConnectionConfig ldapConnectionConfig = null;
        String ldapConnectionConfigId = (String) 
                AuthenticationThreadLocal.get("ldapConnectionConfigId");
        if (ldapConnectionConfigId != null) {
            try {
                ldapConnectionConfig = (LdapConnectionConfig) getCoreDao().load(LdapConnectionConfig.class, ldapConnectionConfigId);
            } catch (Exception e) {
                log.warn("Error loading LDAP connection config object by ID [" + ldapConnectionConfigId + "]");
            }
        }
        String ldapGuid = null;
        if (ldapConnectionConfig != null) {
            ldapGuid = ldapModule.readLdapGuidFromDirectory(username, zoneId, ldapConnectionConfig);
        } else {
            ldapGuid = ldapModule.readLdapGuidFromDirectory(username, zoneId);
        }
        return ldapGuid;
    }

    protected CoreDao getCoreDao() {
        return coreDao;
    }

    public void setCoreDao(CoreDao coreDao) {
        this.coreDao = coreDao;
    }

    protected ProfileDao getProfileDao() {
        return profileDao;
    }

    public void setProfileDao(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

    protected ProfileModule getProfileModule() {
        return profileModule;
    }

    public void setProfileModule(ProfileModule profileModule) {
        this.profileModule = profileModule;
    }

    protected LdapModule getLdapModule() {
        return ldapModule;
    }

    public void setLdapModule(LdapModule ldapModule) {
        this.ldapModule = ldapModule;
    }
    
    /*
     * =====================================================
     * Properties
     * =====================================================
     */

    private ProfileDao profileDao;
    
    private CoreDao coreDao;
    
    private ProfileModule profileModule;
    
    private LdapModule ldapModule;
    
    private static final Log log = LogFactory.getLog(KShieldFilrModule.class);
    
}
