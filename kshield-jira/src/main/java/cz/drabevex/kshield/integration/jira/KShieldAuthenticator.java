/*
 * Authenticates Jira requests by asking a KShield SSO server which user is at the request's remote
 * IP address, and falls back to Jira's normal login when no name comes back. getUser first reuses
 * a Principal already stored in the session. Otherwise getUserName queries the server, but only
 * when checkTime finds the IP missing from the static unauthenticatedIPs map, which limits how
 * often each IP is looked up. init reads the server URL, API key, username attribute and timeout
 * from the authenticator parameters, then starts a CleanupIP task that runs once a second and
 * drops map entries older than ipMapTimeout. The lookup fields stay null until init runs.
 */
package cz.drabevex.kshield.integration.jira;

import com.atlassian.jira.security.login.JiraSeraphAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.UserInfo;

import java.security.Principal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class KShieldAuthenticator extends JiraSeraphAuthenticator {
    /**
     * Passed to every KShieldClient lookup and set only by init; apiKey and userAttribute stay
     * null when their parameters are missing or blank.
     */
    private String kshieldUrl, apiKey, userAttribute;

    /**
     * User authentication based on remote IP address
     *
     * @param request  current request
     * @param response current response
     * @return authenticated user's Principal (if logged in)
     */
    @Override
    public Principal getUser(HttpServletRequest request, HttpServletResponse response) {
        log.debug("KShieldAuthenticator getUser()");
        Principal user = null;
        try {
            // When a Principal is already cached in the session, this request makes no server
            // lookup and no fallback login.
            if (request.getSession().getAttribute("seraph_defaultauthenticator_user") != null) {
                //in case user is authenticated already, getUserName is not called
                user = (Principal) request.getSession().getAttribute("seraph_defaultauthenticator_user");
            } else {
                String username = getUserName(request, response);
                if (username != null) // If KeyShield knows the user at this IP, log the user in
                {
                    user = super.getUser(username);
                    log.debug("KeyShield SSO authenticated user: " + username + "obj: " + user);
                    // Stored under the same key read above, so later requests in this session take
                    // the cached branch; the logged-out attribute is cleared at the same time.
                    request.getSession().setAttribute("seraph_defaultauthenticator_user", user);
                    request.getSession().setAttribute("seraph_defaultauthenticator_logged_out_user", null);
                } else {
                    log.debug("KeyShield SSO not authenticated");
                    // Fall back to the normal Jira authentication (username and password)
                    user = super.getUser(request, response);
                }
            }
        } catch (Exception e) {
            // Any exception from the session, the server lookup or the fallback login is logged
            // and becomes a null user, so the request goes on unauthenticated.
            log.error(e.getMessage());
            return null;
        }
        return user;
    }

    private String getUserName(HttpServletRequest request, HttpServletResponse response) {
        String remoteIP = request.getRemoteAddr();
        String username = null;
        //check if IP was asked more than timeout ago
        if (checkTime(remoteIP)) {
            // Runs only when checkTime admits this IP; a held-back IP keeps username null, which
            // sends getUser to the password fallback.
            UserInfo userInfo = KShieldClient.getUserByIP(kshieldUrl, apiKey, remoteIP, userAttribute);
            if (userInfo != null) {
                username = userInfo.getUsername();
            }
        }
        return username;
    }

    /**
     * Records the current time and returns true the first time an IP is seen, then returns false
     * while that record remains. Only CleanupIP removes records: with ipMapTimeout 1000, an IP
     * recorded at t=0 is refused until the first cleanup run after t=1000, for example at t=1500,
     * since 1500 - 0 > 1000.
     */
    private boolean checkTime(String remoteIP) {
        if (!unauthenticatedIPs.containsKey(remoteIP)) {
            long now = System.currentTimeMillis();
            unauthenticatedIPs.put(remoteIP, now);
            return true;
        } else {
            return false;
        }

    }

    @Override
    public void init(Map<String, String> params, SecurityConfig config) {
        super.init(params, config);
        // This default is used when the parameter is absent or blank.
        kshieldUrl = getStringParam(params, KSHIELD_URL_PARAM_KEY, "http://KeyShieldSSOServer:8485");
        log.info("KeyShield SSO server URL has been set to: " + kshieldUrl);
        apiKey = getStringParam(params, KSHIELD_API_KEY_PARAM_KEY);
        log.info("KeyShield SSO API key has been " + (apiKey != null ? "set" : "left unset"));
        userAttribute = getStringParam(params, LDAP_USERNAME_ATTRIBUTE_PARAM_KEY);
        log.info("LDAP username attribute returned by KeyShield SSO has been set to: " + userAttribute);
        // Milliseconds; non-numeric or padded values such as " 500" fall back to 1000 because
        // Long.parseLong rejects them.
        ipMapTimeout = getLongParam(params, IP_MAP_TIMEOUT_PARAM_KEY, 1000);
        // The null check stops a repeated init on the same instance from starting a second cleanup
        // thread; the shutdown hook stops the thread when the JVM exits.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            executor.scheduleAtFixedRate(new CleanupIP(), 1, 1, TimeUnit.SECONDS);
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    executor.shutdownNow();
                }
            });
        }
    }

    private String getStringParam(Map<String, String> params, String name) {
        return getStringParam(params, name, null);
    }

    /**
     * Whitespace-only values count as missing; a non-blank value is returned as given, without
     * trimming.
     */
    private String getStringParam(Map<String, String> params, String name, String defaultValue) {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        } else {
            return value;
        }
    }

    private long getLongParam(Map<String, String> params, String name, long defaultValue) {
        String value = params.get(name);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }


    long ipMapTimeout = 1000;
    /**
     * Static, so every instance in the JVM shares one map from remote address to the time of its
     * last admitted lookup.
     */
    static final ConcurrentMap<String, Long> unauthenticatedIPs = new ConcurrentHashMap<String, Long>();
    ScheduledExecutorService executor;

    private class CleanupIP implements Runnable {
        public CleanupIP() {
        }

        public void run() {
            long now = System.currentTimeMillis();
            Set<String> remove = new HashSet<String>();
            for (Map.Entry<String, Long> entry : unauthenticatedIPs.entrySet()) {
                long time = entry.getValue().longValue();
                // The test is strictly greater: an entry exactly ipMapTimeout old survives until
                // the next run, one second later.
                if (now - time > ipMapTimeout) {
                    remove.add(entry.getKey());
                }
            }
            for (String ip : remove) {
                unauthenticatedIPs.remove(ip);
            }
        }
    }

    /**
     * Parameter names that init reads from the authenticator configuration.
     */
    static final String KSHIELD_URL_PARAM_KEY = "kshield.url";
    static final String KSHIELD_API_KEY_PARAM_KEY = "kshield.api.key";
    static final String LDAP_USERNAME_ATTRIBUTE_PARAM_KEY = "ldap.username.attribute";
    static final String IP_MAP_TIMEOUT_PARAM_KEY = "ip.map.timeout";
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(KShieldAuthenticator.class);
}
