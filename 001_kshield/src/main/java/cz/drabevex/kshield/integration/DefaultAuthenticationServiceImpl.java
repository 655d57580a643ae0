package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.net.URISyntaxException;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.springframework.beans.factory.InitializingBean;

public class DefaultAuthenticationServiceImpl implements AuthenticationService, InitializingBean {

    /**
     * Creates authentication service for given KeyShield server
     *
     * @param url KeyShield server URL
     * @throws IllegalArgumentException if URL is not valid
     */
    public DefaultAuthenticationServiceImpl(String url) {
        // An empty or null URL fails at once; a malformed but non-empty URL fails only later, in
        // init.
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Please provide valid KeyShield SSO server URL");
        }
        this.url = url;
    }

    /**
     * Initializes the HTTP client (if not set) and the KeyShield client.
     */
    public void init() {
        // A client supplied through setHttpClient before init is kept, so its timeouts are not
        // overridden.
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            // The same value serves as both connect timeout and read timeout, in milliseconds.
            HttpConnectionParams.setSoTimeout(params, connectionTimeout);
            HttpConnectionParams.setTcpNoDelay(params, true);
            httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(), params);
        }
        try {
            // Null selects the constructor without a username attribute, so getUsername falls back
            // to the screen name.
            if (usernameAttribute == null) {
                client = new KShieldClient(url, httpClient);
            } else {
                client = new KShieldClient(url, httpClient, usernameAttribute);
            }
            // The allowed set is copied into the client at init, so changes made after init have
            // no effect until init runs again.
            client.setAllowedAuthTypes(allowedAuthTypes);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Invalid KeyShield SSO Server Server URL: '" + url + "'", e);
        }
    }

    /**
     * Spring calls this; do not also call init by hand, or the client is rebuilt.
     */
    public void afterPropertiesSet() throws Exception {
        init();
    }

    public boolean authenticate(HttpServletRequest request) {
        UserInfo userInfo = createUserInfo(request.getRemoteAddr());
        if (userInfo != null && doAuthentication(request, userInfo)) {
            // Calling getSession() creates a session if the request has none.
            request.getSession().setAttribute(KSHIELD_PRINCIPAL_TOKEN, userInfo);
            return true;
        }
        return false;
    }

    public UserInfo createUserInfo(String ipAddr) {
        try {
            // Fails with NullPointerException if init has not run. Client errors are logged and
            // reported as an unauthenticated user (null).
            return client.getUserByIP(ipAddr, usernameAttribute);
        } catch (KShieldClientException e) {
            log.error("client error", e);
            return null;
        }
    }

    /**
     * Extension hook: subclasses can reject a resolved user, and no session attribute is then set.
     */
    protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
        return userInfo != null;
    }

    private final String url;
    private KShieldClient client;
    private HttpClient httpClient;
    private int connectionTimeout = 5000;

    /**
     * Defaults to "cn", not null, so usernames come from an attribute unless this is cleared.
     */
    private String usernameAttribute = "cn";

    /**
     * Returns LDAP attribute name, which will be used as username.
     * @see UserInfo#getUsernameAttribute()
     */
    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    /**
     * Sets LDAP attribute name, which will be used as username.
     * <p>If set to <code>null</code> screenName will be used.</p>
     * Default value is <code>cn</code>
     * @see UserInfo#getUsernameAttribute()
     */
    public void setUsernameAttribute(String userIdAttribute) {
        this.usernameAttribute = userIdAttribute;
    }

    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    /**
     * Get enabled and allowed identity provider types.
     */
    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }

    /**
     * Set enabled and allowed identity provider types.
     */
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        this.allowedAuthTypes = allowAuthTypes;
    }

    /**
     * Sets connection and socket timeout
     *
     * @param timeout timeout in milliseconds
     */
    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    /**
     * Gets connection and socket timeout (in milliseconds)
     *
     * @return timeout in milliseconds
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Gets the HTTP client used for remote server connections
     *
     * @return HTTP client object
     */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Sets the HTTP client used for remote server connections
     *
     * @param client HTTP client object
     */
    public void setHttpClient(HttpClient client) {
        this.httpClient = client;
    }


    private static final Log log = LogFactory.getLog(DefaultAuthenticationServiceImpl.class);
}
