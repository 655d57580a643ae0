package cz.drabevex.kshield.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * KShield client is used to get user from KShield SSO Server by IP address. It also contains
 * static methods to fetch usernames by IP address.
 */
public class KShieldClient {

    /**
     * @param url server's url
     * @throws IllegalArgumentException if url is null, is blank or has invalid syntax
     */
    public KShieldClient(String url, String... attrs) throws URISyntaxException {
        this(url, new DefaultHttpClient(), attrs);
    }

    /**
     * @param url server's url
     * @throws IllegalArgumentException if url is null, is blank or has invalid syntax
     */
    public KShieldClient(String url, HttpClient httpclient, String... attrs)
            throws URISyntaxException {
        this(createURI(url), httpclient, createAttrsParam(attrs));
    }

    /**
     * Returns User authenticated from the KeyShield by IP address
     * 
     * @param remoteIP IP address of the user
     * @return User authenticated or null if there is no such User authenticated for the IP address
     */
    public UserInfo getUserByIP(String remoteIP) throws KShieldClientException {
        return getUserByIP(remoteIP, null);
    }

    /**
     * Returns User authenticated from the KeyShield by IP address
     * 
     * @param remoteIP IP address of the user
     * @return User authenticated or null if there is no such User authenticated for the IP address
     */
    public UserInfo getUserByIP(String remoteIP, String usernameAttribute)
            throws KShieldClientException {
        try {
            String scheme = url.getScheme();
            String host = url.getHost();
            // Without an explicit port the default port is used, not the scheme's usual port.
            int port = url.getPort() != -1 ? url.getPort() : DEFAULT_PORT;
            // remoteIP is appended to the path as given; the attributes string becomes the raw
            // query.
            URI uri = URIUtils.createURI(scheme, host, port, JSON_USER_BY_IP_CMD + remoteIP,
                                         attributes, null);
            if (log.isDebugEnabled())
                log.debug("Querying KShield: " + uri);
            HttpGet httpget = new HttpGet(uri);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                log.warn("Missing HttpResponse entity");
                return null;
            }
            UserInfo userInfo = UserInfoJsonDecoder.decodeFromStream(entity.getContent());
            if (log.isDebugEnabled())
                log.debug("KShield response: " + userInfo.getUserID() + ", authType: "
                        + userInfo.getAuthType() + ", ipAddress: " + userInfo.getIpAddress());
            // Guards against a response about a different address; a null userInfo IP also fails
            // this check.
            if (!remoteIP.equals(userInfo.getIpAddress()))
                throw new KShieldClientException(
                        "Returned User IP address does not match remoteIP param [remoteIP: "
                                + remoteIP + ", userInfo.ipAddress: " + userInfo.getIpAddress()
                                + "]");
            // A user counts as authenticated only with a user ID and an allowed auth type;
            // otherwise null is returned.
            if (userInfo.getUserID() != null && allowedAuthTypes.contains(userInfo.getAuthType())) {
                userInfo.setUsernameAttribute(usernameAttribute);
                if (log.isDebugEnabled())
                    log.debug("Authenticated username: " + userInfo.getUsername());
                return userInfo;
            }
            return null; // not authenticated
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server URL", e);
        } catch (ClientProtocolException e) {
            throw new KShieldClientException(e);
        } catch (IOException e) {
            throw new KShieldClientException(e);
        }
    }

    /**
     * Returns user authenticated from the KShield by IP address
     * 
     * @param url KShield server url, e.g. "https://sso.example"
     * @param remoteIP remote user IP address
     * @param usernameAttribute LDAP attribute/field/property name with username in arbitrary case
     *        (e.g. cn, sAMAccountName),
     * @return the user from the KShield login or null if user is not logged in
     */
    public static UserInfo getUserByIP(String url, String remoteIP, String usernameAttribute) {
        // Null or blank IP returns null without any request.
        if (remoteIP != null && remoteIP.trim().length() > 0) {
            KShieldClient client = null;
            try {
                if (usernameAttribute == null) {
                    client = new KShieldClient(url);
                } else {
                    // The username attribute is also requested from the server as the single
                    // attributes entry.
                    client = new KShieldClient(url, usernameAttribute);
                }
                return client.getUserByIP(remoteIP, usernameAttribute);
            } catch (KShieldClientException e) {
                log.error("client error", e);
            } catch (URISyntaxException e) {
                log.error("Invalid KeyShield SSO Server URL", e);
            } finally {
                // the client's own HTTP client is not used again
                if (client != null) {
                    client.httpclient.getConnectionManager().shutdown();
                }
            }
        }
        return null;
    }

    /**
     * Returns username authenticated from the KShield by IP address, using the "cn" attribute
     * 
     * @param url KShield server url, e.g. "https://sso.example"
     * @param remoteIP remote user IP address
     * @return the username from the KShield login or null if user is not logged in
     */
    public static String getUsernameByIP(String url, String remoteIP) {
        return getUsernameByIP(url, remoteIP, "cn");
    }

    /**
     * Returns username authenticated from the KShield by IP address
     * 
     * @param url KShield server url, e.g. "https://sso.example"
     * @param remoteIP remote user IP address
     * @param usernameAttribute LDAP attribute name with username in arbitrary case (e.g. cn,
     *        sAMAccountName),
     * @return the username from the KShield login or null if user is not logged in
     */
    public static String getUsernameByIP(String url, String remoteIP, String usernameAttribute) {
        UserInfo userInfo = getUserByIP(url, remoteIP, usernameAttribute);
        if (userInfo != null) {
            return userInfo.getUsername();
        }
        return null;
    }

    /** Returns authentication types allowed for the login **/
    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }

    /** Sets authentication types allowed for the login **/
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        // Null restores the defaults; a non-null set is kept by reference, so later changes to it
        // take effect.
        if (allowAuthTypes != null) {
            allowedAuthTypes = allowAuthTypes;
        } else {
            allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
        }
    }

    /** Default KShield port used when the url has none */
    private static final int DEFAULT_PORT = 8485;

    private static final String JSON_USER_BY_IP_CMD = "/json/userByIP/";

    private final URI url;
    private final HttpClient httpclient;
    private final String attributes;

    // KShield authentication types allowed for the login
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    private static URI createURI(String url) {
        if (url == null || url.trim().length() == 0) {
            throw new IllegalArgumentException("Missing or empty url parameter");
        } else {
            // URI.create throws IllegalArgumentException on bad syntax, not URISyntaxException.
            return URI.create(url);
        }
    }

    private static String createAttrsParam(String[] attrs) {
        if (attrs != null && attrs.length > 0) {
            // The initial capacity is only a size hint; the string grows as needed.
            StringBuilder buf = new StringBuilder(attrs.length * 10);
            buf.append("attributes=");
            for (String attr : attrs) {
                buf.append(attr);
                buf.append(',');
            }
            // Removes the trailing comma: {"cn","mail"} gives "attributes=cn,mail".
            buf.deleteCharAt(buf.length() - 1);
            return buf.toString();
        } else {
            // Null means no query string is added to the request URI.
            return null;
        }
    }

    /**
     * @param url server's url
     * @throws IllegalArgumentException if httpclient is null
     */
    protected KShieldClient(URI url, HttpClient httpclient, String attrs) {
        super();
        if (httpclient == null) {
            throw new IllegalArgumentException("Missing httpclient parameter");
        }
        this.url = url;
        this.httpclient = httpclient;
        this.attributes = attrs;
    }

    private final static Log log = LogFactory.getLog(KShieldClient.class);
}
