/*
 * Resolves the user logged in at an IP address through a KShieldClient that shares one configured
 * HTTP client. The setters must all run before init, which reads them once: it builds a pooled
 * client unless one was injected, applies the timeouts, registers an https scheme from the
 * truststore when a path is set, and creates the KShieldClient with the merged attributes and auth
 * types. createUserInfo then queries that client and runs the validator. It starts the
 * KShieldContext session only when a user passes validation, and otherwise closes it.
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.EnumSet;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SimpleAuthenticationServiceImpl implements AuthenticationService {
	
	protected final String url;
	protected KShieldClient client;
	protected HttpClient httpClient;
	
	private String apiKey;
	private String usernameAttribute;

	/**
	 * Only null or empty is rejected here; a malformed URL first fails in init, where URI.create
	 * throws IllegalArgumentException.
	 */
	public SimpleAuthenticationServiceImpl(String url) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("Please provide valid KeyShield SSO server URL");
		} else {
			this.url = url;
		}
	}
	
	@Override
	@PostConstruct
	public void init() {
		log.info("Starting KeyShield SSO AuthenticationService");
		// A client injected through setHttpClient is kept. ThreadSafeClientConnManager lets the
		// single client serve concurrent createUserInfo calls.
		if (this.httpClient == null) {
			HttpParams params = new BasicHttpParams();
			DefaultHttpClient.setDefaultHttpParams(params);
			log.info("Create ThreadSafeHttpConnManager");
			ClientConnectionManager connManager = new ThreadSafeClientConnManager();
			this.httpClient = new DefaultHttpClient(connManager, params);
		}
		
		log.info("Setting HttpParams");
		// This runs for an injected client as well, changing that client's own params object.
		initHttpParams(this.httpClient.getParams());
		
		// If the truststore cannot be loaded, the error is only logged and https keeps the
		// manager's default scheme.
		if (hasTrustStore()) {
			initSSL(httpClient.getConnectionManager());
		}

		log.info("Create KShieldClient: kshieldUrl="+url+", apiKey="+(apiKey != null ? "***" : null));
		// Here getMergedAttributes never returns null. The other branch passes no attributes, and
		// KShieldClient still requests x-guid.
		if (hasOptionalAttributes()) {
			this.client = new KShieldClient(this.url, this.apiKey, this.httpClient, getMergedAttributes());
		} else {
			this.client = new KShieldClient(this.url, this.apiKey, this.httpClient);
		}
		
		log.info("Setting Allowed Auth types to: " + this.allowedAuthTypes);
		// This class's setter accepts null, and KShieldClient then falls back to
		// UserInfo.DEFAULT_ALLOWED_AUTH_TYPES.
		this.client.setAllowedAuthTypes(allowedAuthTypes);
	}

	/* (non-Javadoc)
	 * @see cz.drabevex.kshield.integration.AuthenticationService#createUserInfo(java.lang.String)
	 */
	@Override
	public UserInfo createUserInfo(String ipAddr) {
		// client is assigned only in init, so any call before init fails here.
		if (this.client == null) {
			throw new IllegalStateException("This AuthenticaticationService must be initialized (method init)"
					+ " before attempt to authenticate");
		}
		if (ipAddr == null || ipAddr.length() == 0) {
			return null;
		}
		try {
			// A null result, a rejected user and a KShieldClientException all fall through to
			// closeKShieldSession below.
			KShieldContext.initKShieldSession();

			UserInfo userInfo = client.getUserByIP(ipAddr, usernameAttribute);

			// KShieldClient has already dropped users with a missing ID or a disallowed auth type,
			// and it throws when the returned IP differs from the one asked.
			if (userInfo != null && this.userInfoValidator.validate(userInfo)) {
				KShieldContext.startKShieldSession();
				return userInfo;
			}
		} catch (KShieldClientException e) {
			log.error("client error", e);
		}
		KShieldContext.closeKShieldSession();
		return null;
	}

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
	
	public String getUsernameAttribute() {
		return usernameAttribute;
	}

	public void setUsernameAttribute(String userIdAttribute) {
		this.usernameAttribute = userIdAttribute;
	}

	private static final String[] EMPTY_ATTRS = new String[0];
	
	private String[] optionalAttributes = EMPTY_ATTRS;
	
	/**
	 * <code>x-guid</code> is always included 
	 * @param attrs
	 */
	public void setOptionalAttributes(String ... attrs) {
		// Null or empty input resets to EMPTY_ATTRS, so the field is never null, which
		// getMergedAttributes and hasOptionalAttributes rely on. The caller's array itself is
		// stored.
		if (attrs != null && attrs.length > 0) {
			this.optionalAttributes = attrs;
		} else {
			this.optionalAttributes = EMPTY_ATTRS;
		}
	}
	
	/**
	 * The username attribute goes first. For example, "cn" plus optional {"mail","ou"} gives
	 * {"cn","mail","ou"}, and with neither set the result is null.
	 */
	protected String[] getMergedAttributes() {
		boolean hasUserAttr = this.hasUsernameAttr();
		int optAttrSize = optionalAttributes.length;
		if (!hasUserAttr && optAttrSize <= 0) {
			return null;
		}
		// (the "x-guid") is appended by KShieldClient 
		String[] merged = new String[optAttrSize 
		                     + (hasUserAttr ? 1 : 0)];
		int optAttrIndex = 0;
		if (hasUserAttr) {
			merged[optAttrIndex++] = this.usernameAttribute;
		}
		if (optAttrSize > 0) {
			System.arraycopy(this.optionalAttributes, 0, merged, optAttrIndex, optAttrSize);
		}
		return merged;
	}
	
	private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
	
	public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
		return allowedAuthTypes;
	}

	public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
		this.allowedAuthTypes = allowAuthTypes;
	}

	// =============
	// HTTP settings
	// -------------

	private int connectionTimeout = 5000;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	private int soTimeout = 5000;

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}
	
	private UserInfoValidator userInfoValidator = new SimpleUserInfoValidator();
	private String trustStorePath;

	public UserInfoValidator getUserInfoValidator() {
		return userInfoValidator;
	}

	/**
	 * Null restores a new SimpleUserInfoValidator, so createUserInfo always has one to call.
	 */
	public void setUserInfoValidator(UserInfoValidator userInfoValidator) {
		if (userInfoValidator != null) {
			this.userInfoValidator = userInfoValidator;
		} else {
			this.userInfoValidator = new SimpleUserInfoValidator();
		}
	}
	
	public String getTrustStorePath() {
		return trustStorePath;
	}

	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	protected boolean hasOptionalAttributes() {
		return hasUsernameAttr() || optionalAttributes.length > 0;
	}

	protected boolean hasUsernameAttr() {
		return usernameAttribute != null && !usernameAttribute.isEmpty();
	}

	protected boolean hasTrustStore() {
		return trustStorePath != null && !trustStorePath.isEmpty();
	}
	
	/**
	 * Both timeouts are in milliseconds (5000 by default), and HttpClient treats 0 as no timeout.
	 */
	protected void initHttpParams(HttpParams params) {
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, soTimeout);
		HttpConnectionParams.setTcpNoDelay(params, true);
	}
	
	protected void initSSL(ClientConnectionManager connManager) {
		try {
			log.info("Loading Truststore from: " + trustStorePath);
			KeyStore truststore = loadTrustStore();
			if (truststore != null) {
				int port = getSSLPort();
				log.info("Register InMemoryTrustStoreSSLFactory for https with port: " 
						+ port);
				// This replaces any https scheme already in the registry, so the truststore
				// applies to every https request made through this connection manager.
				connManager.getSchemeRegistry()
					.register(new Scheme("https", port, 
							new SSLSocketFactory(truststore)));
			}
		} catch (KeyManagementException e) {
			log.error("error", e);
		} catch (UnrecoverableKeyException e) {
			log.error("error", e);
		} catch (NoSuchAlgorithmException e) {
			log.error("error", e);
		} catch (KeyStoreException e) {
			log.error("error", e);
		}		
	}

	/**
	 * getPort gives -1 when the URL has no port, and 443 is used then. A URL ending in :8443 gives
	 * 8443.
	 */
	protected int getSSLPort() {
		int port = URI.create(url).getPort();
		return port != -1 ? port : 443;
	}

	/**
	 * The keystore uses the JVM default type and is loaded with a null password. Any failure is
	 * logged and returns null, which makes initSSL skip registration.
	 */
	protected KeyStore loadTrustStore() {
		InputStream in = null;
		try {
			in = new FileInputStream(trustStorePath);
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(in, null);
			return trustStore;
		} catch (NoSuchAlgorithmException e) {
			log.error("error", e);
		} catch (CertificateException e) {
			log.error("error", e);
		} catch (KeyStoreException e) {
			log.error("error", e);
		} catch (FileNotFoundException e) {
			log.error("error", e);
		} catch (IOException e) {
			log.error("error", e);
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		log.warn("Unable to load truststore from path: " + trustStorePath);
		return null;
	}

	private static final Log log = LogFactory.getLog(SimpleAuthenticationServiceImpl.class);
}
