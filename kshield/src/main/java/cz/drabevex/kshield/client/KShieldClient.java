package cz.drabevex.kshield.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/** Simple KShield client.
 *  Multiple instances may share the same HTTPClient.
 * */
public class KShieldClient {

    private static final Log log = LogFactory.getLog(KShieldClient.class);

    private final URI url;
    private final String apiKey;
    private final CloseableHttpClient httpclient;
    private final String attributes;

    private ResponseLevel responseLevel;

    /** Creates KShield client
     *
     * @param url SSO server URL
     */
    public KShieldClient(String url) {
        this(createURI(url), null, null, null);
    }

    /**
     *
     * @param url KShield sso server url
     * @param httpclient Http client, or {@code null} to create a default one
     * @param attrs Attributes to be fetched
     */
    public KShieldClient(String url, CloseableHttpClient httpclient, String... attrs) {
        this(createURI(url), null, httpclient, createAttrs(attrs));
    }

    /**
     *
     * @param url KShield server url
     * @param apiKey API key, either just key as hex string or full "key=..."
     * @param httpclient Http client
     * @param attrs Attributes to be fetched
     */
    public KShieldClient(String url, String apiKey, CloseableHttpClient httpclient, String... attrs) {
        this(createURI(url), apiKey, httpclient, createAttrs(attrs));
    }

    /**
     *
     * @param url SSO server url
     * @param apiKey API key, either just key as hex string or full "key=..."
     * @param httpclient Http client
     * @param attrs List of attributes, comma separated
     *
     */
    protected KShieldClient(URI url, String apiKey, CloseableHttpClient httpclient, String attrs) {
        if (httpclient == null) {
            this.httpclient = HttpClients.createDefault();
        } else {
            this.httpclient = httpclient;
        }
        this.url = url;
        this.apiKey = apiKey;
        this.attributes = attrs;
    }

    /**
     * @return Response level which determines the level of details returned from KShield
     */
    public ResponseLevel getResponseLevel() {
        return responseLevel;
    }

    /**
     * @param responseLevel Response level which determines the level of details returned from KShield
     */
    public void setResponseLevel(ResponseLevel responseLevel) {
        this.responseLevel = responseLevel;
    }

    /** Returns client info for the given remote IP address */
    public UserInfo getUserByIP(String remoteIP) throws KShieldClientException {
        return getUserByIP(remoteIP, null);
    }

    /**
     *
     * @param remoteIP The remote IP which is used to determine the client information
     * @param usernameAttribute The attribute which is used as username ex. "CN"
     * @return Client user info or {@code null} if no accepted user was found
     * @throws KShieldClientException if the request fails or the server rejects it
     */
    public UserInfo getUserByIP(String remoteIP, String usernameAttribute) throws KShieldClientException {
        try {
            URI uri = createUserByIPUri(remoteIP);
            return processGetUserByIP(uri, remoteIP, usernameAttribute);
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
        } catch (IllegalStateException | IOException e) {
            throw new KShieldClientException(e);
        }
    }

    private static final String JSON_USER_BY_IP_CMD = "/json/userByIP/";

	private URI createUserByIPUri(String remoteIP) throws URISyntaxException {
        URIBuilder builder = new URIBuilder(url).setPath(url.getPath()
                + JSON_USER_BY_IP_CMD + remoteIP);

        if (apiKey != null && apiKey.length() > 0) {
            builder.addParameter("key", apiKey.startsWith("key=") ? apiKey.substring("key=".length()) : apiKey);
            if (responseLevel != null) {
                builder.addParameter("level", responseLevel.name());
            }
        }

        // The public constructors always pass at least the GUID attribute, so this list is
        // non-empty except when the protected constructor gets null or "".
        if (attributes != null && attributes.length() > 0) {
            builder.addParameter("attributes", attributes);
        }

		return builder.build();
	}

	/**
	 * Runs the GET and turns the response into a UserInfo. The response is closed by
	 * try-with-resources even when decoding or the checks throw.
	 */
	private UserInfo processGetUserByIP(URI uri, String remoteIP, String usernameAttribute)
			throws KShieldClientException, IOException {
		if (log.isDebugEnabled()) {
			// Only the part before '?' is logged, so the API key in the query never reaches the
			// log.
			log.debug("Querying KShield: " + withoutQuery(uri));
		}

        HttpGet httpget = new HttpGet(uri);

        try (CloseableHttpResponse response = httpclient.execute(httpget)) {
            HttpEntity entity = response.getEntity();
            if (log.isDebugEnabled()) {
                log.debug("Response status: " + response.getStatusLine());
            }

            // A response with no body cannot be decoded, so it is treated as a failure rather than
            // as "no user".
            if (entity == null || response.getStatusLine() == null) {
                log.warn("Missing HttpResponse entity");
                throw new KShieldClientException("Missing HttpResponse entity");
            }

            int httpStatus = response.getStatusLine().getStatusCode();
            return createUserInfo(remoteIP, usernameAttribute, entity, httpStatus);
        }
	}

    public void sendClientMessage(String from, String to, String message) throws KShieldClientException {
        sendClientMessage(new ClientMessage(from, to, message));
    }

    public void sendClientMessage(ClientMessage msg) throws KShieldClientException {
        try {
            URI uri = createClientMessageUri();
            processClientMessage(uri, msg);
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
        } catch (IllegalStateException | IOException e) {
            throw new KShieldClientException(e);
        }
    }

    private static final String CLIENT_MESSAGE_CMD = "/api/sendClientMessage";

    /**
     * Same key and level rules as the userByIP URI, but attributes are never added because the
     * message endpoint takes a JSON body.
     */
    protected URI createClientMessageUri() throws URISyntaxException {
        URIBuilder builder = new URIBuilder(url).setPath(url.getPath()
                + CLIENT_MESSAGE_CMD);

        if (apiKey != null && apiKey.length() > 0) {
            builder.addParameter("key", apiKey.startsWith("key=") ? apiKey.substring("key=".length()) : apiKey);
            if (responseLevel != null) {
                builder.addParameter("level", responseLevel.name());
            }
        }

        return builder.build();
    }

    private void processClientMessage(URI uri, ClientMessage msg)
            throws IOException, KShieldClientException {
        if (log.isDebugEnabled()) {
            log.debug("Sending KShield command: " + withoutQuery(uri));
        }

        HttpPost httppost = new HttpPost(uri);
        httppost.setEntity(new StringEntity(msg.toJSON(), ContentType.APPLICATION_JSON));

        if (log.isDebugEnabled()) {
            log.debug("Client message: " + msg.toJSON());
        }

        // Socket timeout 120000 ms (2 minutes) and connect timeout 10000 ms (10 seconds) apply
        // only to message sending; getUserByIP uses the client's own defaults.
        RequestConfig config = RequestConfig.custom()
                .setSocketTimeout(120000)
                .setConnectTimeout(10000)
                .build();

        httppost.setConfig(config);

        try (CloseableHttpResponse response = httpclient.execute(httppost)) {
            HttpEntity entity = response.getEntity();
            if (log.isDebugEnabled()) {
                log.debug("Response status: " + response.getStatusLine());
            }

            if (entity == null || response.getStatusLine() == null) {
                log.warn("Missing HttpResponse entity");
                throw new KShieldClientException("Missing HttpResponse entity");
            }

            int httpStatus = response.getStatusLine().getStatusCode();
            checkClientMessageResponse(entity, httpStatus);
        }
    }

    /** Returns the URI as text without its query, which may carry the API key */
    private static String withoutQuery(URI uri) {
        String text = uri.toString();
        int queryStart = text.indexOf('?');
        return queryStart < 0 ? text : text.substring(0, queryStart);
    }

    /**
     * Status 403 is reported as an invalid API key; any other status but 200 fails. The body is
     * not read.
     */
    private void checkClientMessageResponse(HttpEntity entity, int httpStatus) throws KShieldClientException {
        if (httpStatus == HttpStatus.SC_FORBIDDEN) {
            throw new KShieldInvalidApiKeyException(apiKey());
        }

        if (httpStatus != HttpStatus.SC_OK) {
            throw new KShieldClientException("Invalid status returned: " + httpStatus);
        }
    }

    /**
     * Returns the key part only when the key was given as "key=..."; for "key=abc" it returns
     * "abc". A bare key or a null key gives "".
     */
    private String apiKey() {
        if (apiKey == null || !apiKey.startsWith("key=")) {
            return "";
        }
        return apiKey.substring("key=".length());
    }

    /**
     * The body is decoded before the status is checked, so a 403 body that cannot be decoded
     * surfaces as a decode error rather than an invalid-key error.
     */
    private UserInfo createUserInfo(String remoteIP, String usernameAttribute,
			HttpEntity entity, int httpStatus) throws KShieldClientException,
			IOException {
        UserInfo userInfo = UserInfoJsonDecoder.decodeFromStream(entity.getContent());

        if (log.isDebugEnabled())
            log.debug("KShield response: " + userInfo.getUserID() + ", authType: " + userInfo.getAuthType() +
                    ", ipAddress: " + userInfo.getIpAddress());

        if (httpStatus == HttpStatus.SC_FORBIDDEN) {
            throw new KShieldInvalidApiKeyException(apiKey());
        }

        // A user is accepted only with a non-null userID and an allowed auth type; anything else
        // returns null rather than throwing.
        if (userInfo.getUserID() != null &&
                allowedAuthTypes.contains(userInfo.getAuthType())) {

            // the IP address in response must be identical to the requested one
            if (!remoteIP.equals(userInfo.getIpAddress())) {
                throw new KShieldInvalidRemoteIpException(remoteIP, userInfo.getIpAddress());
            }

            userInfo.setUsernameAttribute(usernameAttribute);

            if (log.isDebugEnabled()) {
                log.debug("Authenticated username: " + userInfo.getUsername());
            }
            return userInfo;
        }

        return null;
    }

    @Deprecated
    public static UserInfo getUserByIP(String url, String remoteIP, String usernameAttribute) {
        return getUserByIP(url, null, remoteIP, usernameAttribute);
    }

    /**
     * Uses existing KShield authentication mechanism to convert remote IP to username.
     * Simply passes remote IP to KShield and returns the responding username (if any).
     * @param url - url of KShield's webservice method
     * @param apiKey API access key - either key as a literal string or URL "key=123456..."
     * @param remoteIP - remote IP to be sent to KShield
     * @param usernameAttribute field name to be used as a username, e.g. "CN"
     * @return Client user info or {@code null} if no user was found or an error occurred
     */
    @Deprecated
    public static UserInfo getUserByIP(String url, String apiKey, String remoteIP, String usernameAttribute) {
        // An empty IP would produce a request path with no IP segment, so it returns null before
        // any request is made.
        if (remoteIP == null || remoteIP.isEmpty()) {
            return null;
        }

        KShieldClient client = null;
        try {
            // The username attribute is also requested as an extra attribute so that getUsername
            // can find its value in the response.
            if (usernameAttribute != null) {
                client = new KShieldClient(url, apiKey, null, usernameAttribute);
            } else {
                client = new KShieldClient(url, apiKey, null);
            }
            return client.getUserByIP(remoteIP, usernameAttribute);
        } catch (KShieldClientException e) {
            log.error("client error", e);
            return null;
        } catch (IllegalArgumentException e) {
            log.error("Invalid or empty KeyShield SSO Server URL", e);
            return null;
        } finally {
            // the HTTP client made for this call is not used again
            if (client != null) {
                HttpClientUtils.closeQuietly(client.httpclient);
            }
        }
    }

    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP) {
        // "cn" is passed in lower case; attribute lookup lowercases names anyway.
        return getUsernameByIP(url, remoteIP, "cn");
    }

    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP, String usernameAttribute) {
        UserInfo userInfo = getUserByIP(url, remoteIP, usernameAttribute);
        if (userInfo != null) {
            return userInfo.getUsername();
        }
        return null;
    }

    /**
     * Holds the shared default set itself, not a copy, so changing the set returned by the getter
     * also changes DEFAULT_ALLOWED_AUTH_TYPES.
     */
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }
    /**
     * This method allows to configure accepted authentication types ({@link UserInfo.AuthType}).
     * <p/>
     * If this method is not used (or called with a null argument),
     * {@link UserInfo#DEFAULT_ALLOWED_AUTH_TYPES} is used, i.e. accepts all auth types
     * except UID and NOT_AUTHENTICATED.
     *
     * @param allowAuthTypes a set of accepted AuthTypes or null to use defaults
     */
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        if (allowAuthTypes != null) {
            this.allowedAuthTypes = allowAuthTypes;
        } else {
            this.allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
        }
    }

    /**
     * Rejects null or empty input with IllegalArgumentException; URI.create also throws
     * IllegalArgumentException for malformed text. The deprecated static helpers catch that
     * exception.
     */
    private static URI createURI(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Missing or empty url parameter");
        }
        return URI.create(url);
    }

    /**
     * Always starts with the GUID attribute and drops any duplicate of it, ignoring case;
     * {"cn","X-GUID"} gives "x-guid,cn". Other duplicates are kept, and a null element is appended
     * as "null".
     */
    private static String createAttrs(String[] attrs) {
        StringBuilder buf = new StringBuilder(attrs != null ? (attrs.length + 1) * 10 : 30);
        buf.append(UserInfo.GUID_ATTRIBUTE);
        if (attrs != null && attrs.length > 0) {
            for (String attr : attrs) {
                if (!UserInfo.GUID_ATTRIBUTE.equalsIgnoreCase(attr)) {
                    buf.append(',');
                    buf.append(attr);
                }
            }
        }
        return buf.toString();
    }
}
