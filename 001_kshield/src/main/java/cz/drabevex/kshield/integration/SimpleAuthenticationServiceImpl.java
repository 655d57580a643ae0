package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.util.EnumSet;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * An easy-to-use implementation of {@link AuthenticationService} 
 * with ability to read settings using the standard Java bean interface. 
 * Could be used not only as Spring bean but also standalone without 
 * any other support. However, {@link #init()} has to be called before 
 * {@link #createUserInfo(String)}.
 */
@SuppressWarnings("deprecation")
public class SimpleAuthenticationServiceImpl implements AuthenticationService {
	/** URL of KeyShield SSO server */
	protected final String url;	
	/** KShield SSO client library instance */
	protected KShieldClient client;
	/** HTTP client library */
	protected HttpClient httpClient;
	
	/* HTTP client settings */
	protected int connectionTimeout = 5000;
	/**
	 * Both timeouts are in milliseconds and are read only by init; changes after init have no
	 * effect.
	 */
	protected int soTimeout = 5000;

    private String apiKey;
    private String usernameAttribute;

    public SimpleAuthenticationServiceImpl(String url) {
        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("Please provide valid KeyShield SSO server URL");
        }

        this.url = url;
    }

    /** Initializes new KShield client instance */
	@PostConstruct
	@Override
	public void init() {
		log.info("Starting KeyShield SSO AuthenticationService");
		
		// Keeps an injected client; otherwise builds a pooled, thread-safe one with the timeouts
		// and TCP_NODELAY.
		if (httpClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, soTimeout);
			HttpConnectionParams.setTcpNoDelay(params, true);
			
            log.info("Create ThreadSafeHttpConnManager");
			httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(), params);
		}

        log.info("Create KShieldClient: url=" + url);
        // Without a username attribute the shorter constructor is used; the attribute is also
        // passed again on each lookup.
        if (usernameAttribute == null) {
            client = new KShieldClient(url, apiKey, httpClient);
        } else {
            client = new KShieldClient(url, apiKey, httpClient, usernameAttribute);
        }
        log.info("Setting Allowed Auth types to: " + allowedAuthTypes);
        // The allowed set is handed over once at init; later setAllowedAuthTypes calls do not
        // reach this client.
        client.setAllowedAuthTypes(allowedAuthTypes);
	}

	/**
	 * Attempts to get a username identified by the given IP address using only one communication with KShield client.
	 * 
	 * @param ipAddr The IP address of the client
	 * @return Found {@link UserInfo} instance or <tt>null</tt> if no user with the given IP address is currently logged in.
	 */
	@Override
	public UserInfo createUserInfo(String ipAddr) {
		// The session is initialized first so the init hooks run before any client contact.
		try {
            KShieldContext.initKShieldSession();

			UserInfo userInfo = client.getUserByIP(ipAddr, usernameAttribute);

			// Only a non-null user that passes the validator starts the session; every other path
			// falls through to close.
			if (userInfo != null && userInfoValidator.validate(userInfo)) {
                KShieldContext.startKShieldSession();
				return userInfo;
			}
		
		} catch (KShieldClientException e) {
			// Client errors are logged and treated as no user found, not rethrown.
			log.error("client error", e);
		}

		// Reached on a missing user, on validation failure and on a client error, so the close
		// hooks always run after a failed attempt.
		KShieldContext.closeKShieldSession();

		return null;
	}

	/**
	 * Authenticates the user logged in at the request's remote address and keeps it in the HTTP
	 * session under {@link #KSHIELD_PRINCIPAL_TOKEN}.
	 */
	@Override
	public boolean authenticate(HttpServletRequest request) {
		UserInfo userInfo = createUserInfo(request.getRemoteAddr());
		if (userInfo != null) {
			request.getSession().setAttribute(KSHIELD_PRINCIPAL_TOKEN, userInfo);
			return true;
		}
		return false;
	}

    /** <p>Returns KeyShield API key.</p>
     *
     * <p>For details about KeyShield API key see KeyShield documentation.</p>
     */
    public String getApiKey() {
        return apiKey;
    }

    /** <p>Sets KeyShield API key.</p>
     *
     * <p>For details about KeyShield API key see KeyShield documentation.</p>
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /** <p>Returns username attribute.</p>
     *
     * <p>If set, KeyShield tries to retrieve the value of the given attribute from the user's directory.</p>
     */
    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    /** <p>Sets username attribute.</p>
     *
     * <p>If set, KeyShield tries to retrieve the value of the given attribute from the user's directory.</p>
     */
    public void setUsernameAttribute(String userIdAttribute) {
        this.usernameAttribute = userIdAttribute;
    }

    /**
     * Set of allowed authentication types
     */
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    /**
     * Returns list of allowed auth types.
     */
    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }

    /**
     * <p>Sets list of allowed auth types.</p>
     * <p>Note that the default configuration allows authentications for every auth type except for <tt>UID</tt> and <tt>NOT_AUTHENTICATED</tt>.</p>
     *
     * @param allowAuthTypes  Auth types which should be allowed
     */
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        this.allowedAuthTypes = allowAuthTypes;
    }

    /** Returns connection timeout (in milliseconds) the underlying HTTP client will use to connect to KeyShield SSO server */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	/** Sets connection timeout (in milliseconds) the underlying HTTP client will use to connect to KeyShield SSO server */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/** Returns socket timeout (in milliseconds) the underlying HTTP client will use to communicate with KeyShield SSO server */
	public int getSoTimeout() {
		return soTimeout;
	}
	
	/** Sets socket timeout (in milliseconds) the underlying HTTP client will use to communicate with KeyShield SSO server */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/** Returns validator used to check received data from KeyShield client */
	public UserInfoValidator getUserInfoValidator() {
		return userInfoValidator;
	}

	/** Sets user info validator to check data received from KeyShield client */
	public void setUserInfoValidator(UserInfoValidator userInfoValidator) {
		// A null validator resets to the default one, so the field never becomes null.
		if (userInfoValidator != null) {
			this.userInfoValidator = userInfoValidator;
		} else {
			this.userInfoValidator = new SimpleUserInfoValidator();
		}
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	/** The validator instance used to verify data received from KeyShield client */
	private UserInfoValidator userInfoValidator = new SimpleUserInfoValidator();
	
	private static final Log log = LogFactory.getLog(SimpleAuthenticationServiceImpl.class);
	
}
