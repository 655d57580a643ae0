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
 * Client for the KeyShield SSO userByIP JSON call. Query parameters (attribute list and API key)
 * are built once in the constructor and reused for every request.
 */
public class KShieldClient {

	private static final String JSON_USER_BY_IP_CMD = "/json/userByIP/";

	private final URI url;
	
	private final String apiKey;
	
	private final HttpClient httpclient;
	
	private final String attributes;
	
	/**
	 * 
	 * @param url URL of KeyShield SSO server
	 * @throws IllegalArgumentException if url is null or empty
	 */
	public KShieldClient(String url) {
		// No attributes parameter is built here, so requests from this client carry only what
		// createParams gets from two nulls: an empty query.
		this(createURI(url), null, null, null);
	}

	public KShieldClient(String url, HttpClient httpclient, String ... attrs) {
		this(url, null, httpclient, attrs);
	}
	
	public KShieldClient(String url, String apiKey, HttpClient httpclient, String ... attrs) {
		// The attribute list always starts with x-guid, so a client built through this constructor
		// always sends an attributes parameter, even with no attrs given.
		this(createURI(url), createKeyParam(apiKey), httpclient, createAttrsParam(attrs));
	}
	
	protected KShieldClient(URI url, String apiKey, HttpClient httpclient, String attrs) {
		// A null client means each KShieldClient gets its own DefaultHttpClient, which only the
		// static getUserByIP shuts down, after its call.
		if (httpclient == null) {
			this.httpclient = new DefaultHttpClient();
		} else {
			this.httpclient = httpclient;
		}
		this.url = url;
		this.apiKey = apiKey;
		this.attributes = attrs;
	}
	
	/**
	 * @param remoteIP The ip address to be tested
	 * @return the user for the given IP Address, or null if no user exists
	 * 
	 * @throws KShieldClientException 
	 */
	public UserInfo getUserByIP(String remoteIP) throws KShieldClientException {
		return getUserByIP(remoteIP, null);
	}

	public UserInfo getUserByIP(String remoteIP, String usernameAttribute) throws KShieldClientException {
		try	{
			// build path
			String scheme = url.getScheme();
			String host = url.getHost();
			String path = url.getPath();
			int port = url.getPort();
			// Only scheme, host, port and path of the base URL are kept; any query or fragment in
			// it is dropped. remoteIP is appended to the path as given, without escaping.
			URI uri = URIUtils.createURI(scheme, host, port, path + JSON_USER_BY_IP_CMD + remoteIP,
					createParams(this.attributes, this.apiKey), 
					null);
			
			if (log.isDebugEnabled()) {
				log.debug("Querying KShield: " + uri);
			}
			
			HttpGet httpget = new HttpGet(uri);
			HttpResponse response = httpclient.execute(httpget);
			
			HttpEntity entity = response.getEntity();
			// A response without an entity is treated as "no user" rather than an error.
			if (entity != null) {
				return createUserInfo(remoteIP, usernameAttribute, entity);
			} else {
				log.warn("Missing HttpResponse entity");
				return null;
			}
		} catch (URISyntaxException e) {
			throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
		} catch (ClientProtocolException e) {
			throw new KShieldClientException(e);
		} catch (IllegalStateException e) {
			throw new KShieldClientException(e);
		} catch (IOException e) {
			throw new KShieldClientException(e);
		}
	}

	/**
	 * Returns null when the server reports no user ID or an auth type outside allowedAuthTypes; an
	 * IP mismatch is an error, not a null.
	 */
	private UserInfo createUserInfo(String remoteIP, String usernameAttribute, HttpEntity entity) 
	throws KShieldClientException, IOException {
		UserInfo userInfo = UserInfoJsonDecoder.decodeFromStream(entity.getContent());
		
		if (log.isDebugEnabled()) {
			log.debug("KShield response: " + userInfo.getUserID() 
					+ ", authType: " + userInfo.getAuthType()
					+ ", ipAddress: " + userInfo.getIpAddress());
		}
		// The returned IP must equal the requested string exactly, so a differently written form
		// of the same address also fails here. A null remoteIP would throw NullPointerException at
		// this point.
		if (!remoteIP.equals(userInfo.getIpAddress())) {
			throw new KShieldClientException("Returned User IP address does not match remoteIP param [remoteIP: "
					+ remoteIP + ", userInfo.ipAddress: " + userInfo.getIpAddress() + "]" );
		} else if (userInfo.getUserID() != null 
				&& allowedAuthTypes.contains(userInfo.getAuthType())) {
			userInfo.setUsernameAttribute(usernameAttribute);
			if (log.isDebugEnabled()) {
				log.debug("Authenticated username: " + userInfo.getUsername());
			}
			return userInfo;
		}
		return null;
	}
	
	/**
	 * @param url the KShield Server URL
	 * @param remoteIP
	 * @return UserInfo or null user does not exist for given remoteIP
	 * 
	 * @deprecated create {@link KShieldClient} and use method {@link #getUserByIP(String, String)} instead
	 */
	@Deprecated
	public static UserInfo getUserByIP(String url, String remoteIP, String usernameAttribute) {
		return getUserByIP(url, null, remoteIP, usernameAttribute);
	}
	

	/**
	 * Gets the user for the given IP. Simply appends the IP address to the KSSO URL,
	 * makes the webservice call (using HttpClient), parses and returns
	 * the user.
	 *
	 * @param url
	 * @param apiKey
	 * @param remoteIP The <code>remoteIP</code> parameter.
	 * @param usernameAttribute
	 * @return the user for the given IP Address, or null if no user exists
	 * @deprecated create {@link KShieldClient} and use method {@link #getUserByIP(String, String)} instead
	 */
	@Deprecated
	public static UserInfo getUserByIP(String url, String apiKey, String remoteIP, String usernameAttribute) {
		// Null or empty IP gives null before any URL checks, so an invalid url is not reported in
		// that case.
		if (remoteIP == null || remoteIP.isEmpty()) {
			return null;
		}
		KShieldClient client = null;
		try {
			// With a username attribute, it is also requested in the attributes parameter;
			// otherwise only x-guid is sent.
			if (usernameAttribute != null) {
				client = new KShieldClient(url, apiKey, null, usernameAttribute);
			} else {
				client = new KShieldClient(url, apiKey, null);
			}
			return client.getUserByIP(remoteIP, usernameAttribute);
		} catch (KShieldClientException e) {
			log.error("client error", e);
		} catch (IllegalArgumentException e) {
			log.error("Invalid or empty KeyShield SSO Server URL", e);
		} finally {
			// the HTTP client made for this call is not used again
			if (client != null) {
				client.httpclient.getConnectionManager().shutdown();
			}
		}
		return null;
	}
	
	/**
	 * @param url the KShield Server URL
	 * 
	 * @return the userId for the given IP Address, or null if no userId exists
	 * @deprecated use {@link #getUsernameByIP(String, String, String)} instead
	 */
	@Deprecated
	public static String getUsernameByIP(String url, String remoteIP) {
		// Defaults the username attribute to "cn".
		return getUsernameByIP(url, remoteIP, "cn");
	}

	/**
	 * 
	 * @param url the KShield Server URL
	 * @param remoteIP
	 * @param usernameAttribute
	 * @return the userId for the given IP Address, or null if no userId exists
	 * @deprecated use {@link KShieldClient} and {@link #getUserByIP(String, String)} instead
	 */
	@Deprecated
	public static String getUsernameByIP(String url, String remoteIP, String usernameAttribute) {
		UserInfo userInfo = getUserByIP(url, remoteIP, usernameAttribute);
		if (userInfo != null) {
			return userInfo.getUsername(); 
		} else {
			return null;
		}
	}
	
	/**
	 * Shared default set; the getter returns this same instance, so changing it in place would
	 * change the default for every client.
	 */
	private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
	
	public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
		return allowedAuthTypes;
	}

	/**
	 * Null restores the defaults instead of being stored.
	 */
	public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
		if (allowAuthTypes != null) {
			this.allowedAuthTypes = allowAuthTypes;
		} else {
			this.allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
		}
	}

	private static URI createURI(String url) {
		if (url == null || url.isEmpty()) {
			throw new IllegalArgumentException("Missing or empty url parameter");
		}
		// URI.create throws IllegalArgumentException on malformed input, the same type as the
		// empty check above.
		return URI.create(url);
	}
	
	private static String createAttrsParam(String[] attrs) {
		// Capacity is only a size hint; the builder grows as needed.
		StringBuilder buf = new StringBuilder(attrs != null ? (attrs.length + 1) * 10 : 30);
		buf.append("attributes=");
		buf.append("x-guid"); // attribute must be included
		
		if (attrs != null && attrs.length > 0) {
			for (String attr : attrs) {
				// x-guid is already appended
				if (!"x-guid".equalsIgnoreCase(attr)) {
					buf.append(',');
					buf.append(attr);
				}
			}
		}
		
		return buf.toString();
	}

	private static String createKeyParam(String apiKey) {
		if (apiKey == null || apiKey.isEmpty()) {
			return null;
		}
		return "key=" + apiKey;
	}

	/**
	 * Joins the non-empty parts with '&'. If every part is null or empty, the result is an empty
	 * string, not null.
	 */
	private static String createParams(String ... params) {
		if (params == null ||params.length <= 0) {
			return null;
		}
		StringBuilder buf = new StringBuilder(200);
		for (String param : params) {
			if (param != null && !param.isEmpty()) {
				if (buf.length() > 0) {
					buf.append('&');
				}
				buf.append(param);
			}
		}
		return buf.toString();
	}
	
	private static final Log log = LogFactory.getLog(KShieldClient.class);
	
}
