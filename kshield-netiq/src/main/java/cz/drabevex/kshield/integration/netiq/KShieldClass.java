/*
 * Local authentication method that first tries KeyShield single sign-on and otherwise hands the
 * request to a fallback authentication class. The constructor reads all settings once into final
 * fields. It also builds the fallback class, either the one named by "fallbackClass" or
 * PasswordClass. On each request, initializeRequest passes the request to both this class and the
 * fallback. doAuthenticate then asks the KeyShield server which user is logged on from the
 * client's remote IP, finds matching principals in the user stores and filters them through the
 * connector map. If none matches, it runs the fallback and copies its outcome. With the debug flag
 * set, each step also prints to standard output.
 */
package cz.drabevex.kshield.integration.netiq;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.NIDPSession;
import com.novell.nidp.NIDPSessionData;
import com.novell.nidp.authentication.local.LocalAuthenticationClass;
import com.novell.nidp.authentication.local.PasswordClass;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.logging.NIDPLog;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.client.DefaultHttpClient;

public class KShieldClass extends LocalAuthenticationClass {

    /**
     * Constructor signature every fallback class must expose, the same (Properties, ArrayList)
     * pair this class is built with.
     */
    private static final Class[] AUTH_CLASS_CONSTRUCTOR_PARAMS = new Class[] { Properties.class, ArrayList.class } ;

    final String kshieldUrl;
    final String apiKey;
    final String usernameAttribute;
    final boolean debug;
    final Map<String, String> connectorMap;
    /**
     * As fallbackAuth is written, this is never null: reflection failures fall back to
     * PasswordClass.
     */
    final LocalAuthenticationClass proxyAuth;
    
    public KShieldClass(Properties props, ArrayList<UserAuthority> uStores) {
		super(props, uStores);
		
		// The properties are copied, not edited, so the masking below does not change the props
		// that are later handed to the fallback class.
		if (NIDPLog.isLoggableAppFine()) {
			// the API key is masked so it never reaches the log
			Properties loggedProps = new Properties();
			loggedProps.putAll(props);
			if (loggedProps.containsKey(KShieldAuth.API_KEY_PARAM)) {
				loggedProps.setProperty(KShieldAuth.API_KEY_PARAM, "***");
			}
			NIDPLog.logAppFine("Instantiate KShieldProxyClass with properties: "+loggedProps);
		}
		
		// Read first so every later parsing step can print its result.
		debug = KShieldAuth.isDebugEnabled(props);
		if (debug) {
			System.out.println("KShieldClass: instantiating KShield auth class (parsing parameters)");
		}
		kshieldUrl = KShieldAuth.getKShieldUrl(props);
		if (debug) {
			System.out.println("KShieldClass: kshieldURL="+kshieldUrl);
		}
		apiKey = KShieldAuth.getKShieldApiKey(props);
		if (debug) {
			System.out.println("KShieldClass: apiKey="+(apiKey != null ? "***" : null));
		}
		usernameAttribute = KShieldAuth.getKShieldUsernameAttribute(props);
		if (debug) {
			System.out.println("KShieldClass: usernameAttr="+usernameAttribute);
		}
		connectorMap = KShieldAuth.getConnectorMap(props);
		if (debug) {
			System.out.println("KShieldClass: connectorMap.size()="+connectorMap.size());
		}
		String fallbackClassName = props.getProperty("fallbackClass");
		if (debug) {
			System.out.println("KShieldClass: fallbackClassName="+fallbackClassName);
		}
		// Runs last, after the KeyShield fields are set, because fallbackAuth reads the debug
		// field.
		proxyAuth = fallbackAuth(props, uStores, fallbackClassName);
	}

	/**
	 * A null name gives PasswordClass. Any failure while loading or constructing the named class
	 * is logged and also gives PasswordClass, so a bad name degrades to password login rather than
	 * failing construction. This is called from the constructor, so an override runs before a
	 * subclass's own fields are initialised.
	 */
	protected LocalAuthenticationClass fallbackAuth(Properties props, ArrayList<UserAuthority> uStores,
			String fallbackClassName) {
		LocalAuthenticationClass auth;
		if (fallbackClassName != null) {
			try {
				auth = instantiateProxyClass(fallbackClassName, props, uStores);
			} catch (Exception e) {
				NIDPLog.logAppWarning(e, "Cannot instantiate fallback authentication class");
				if (debug) {
					System.out.println("KShieldClass: Cannot instantiate fallbac auth class, using PasswordClass: "+e.getMessage());
					e.printStackTrace();
				}
				auth = new PasswordClass(props, uStores);
			}
		} else {
			auth = new PasswordClass(props, uStores);
		}
		return auth;
	}

	@SuppressWarnings("unchecked")
	private LocalAuthenticationClass instantiateProxyClass(String className, Properties props, ArrayList<UserAuthority> uStores)
			throws SecurityException, NoSuchMethodException, ClassNotFoundException, IllegalArgumentException,
			InstantiationException, IllegalAccessException, InvocationTargetException {
		Class<LocalAuthenticationClass> clazz;
		// A dotted name is used as given. A bare name such as "PasswordClass" resolves to
		// com.novell.nidp.authentication.local.PasswordClass.
		if (className.contains(".")) {
			clazz = (Class<LocalAuthenticationClass>) Class.forName(className);
		} else {
			clazz = (Class<LocalAuthenticationClass>) Class.forName("com.novell.nidp.authentication.local."+className);
		}
		Constructor<LocalAuthenticationClass> constructor = clazz.getConstructor(AUTH_CLASS_CONSTRUCTOR_PARAMS);
		// A loaded class that is not a LocalAuthenticationClass fails with ClassCastException when
		// the instance is returned, and fallbackAuth catches that like the other exceptions.
		return constructor.newInstance(props, uStores);
	}

	public String getType() {
		return "Other";
	}

    @Override
	public void initializeRequest(HttpServletRequest request, HttpServletResponse response, NIDPSession session, NIDPSessionData data, boolean following, String url) {
		if (debug) {
			System.out.println("KShieldClass.initializeRequest: url="+url);
		}
		// The base class is initialised before the fallback, so both hold the same request,
		// session and data before doAuthenticate delegates.
		super.initializeRequest(request, response, session, data, following, url);
		if (proxyAuth != null) {
			if (debug) {
				System.out.println("KShieldClass.initializeRequest for proxyAuth");
			}
			proxyAuth.initializeRequest(request, response, session, data, following, url);
		}
	}

	@SuppressWarnings("deprecation")
	protected int doAuthenticate() {
		if (debug) {
			System.out.println("KShieldClass.doAuthenticate: Authenticating");
		}
		if (kshieldAuthenticated()) {
			return 0;
		}
		if (proxyAuth != null) {
			if (debug) {
				System.out.println("KShieldClass.doAuthenticate: fallback to login");
			}
			return fallbackLogin();
		}
		return 2;
	}

    @SuppressWarnings("deprecation")
	private int fallbackLogin() {
		NIDPLog.logAppFine("Doing Fallback Login ...");
		int authResult = 2;
		try {
			authResult = proxyAuth.authenticate();
			NIDPLog.logAppFine("namePwdresult: "+authResult);
			if (authResult == 0) {
			    setPrincipal(proxyAuth.getPrincipal());
			} else {
			    m_ExpiredPrincipal = proxyAuth.getExpiredPrincipal();
				m_PasswordException = proxyAuth.getPasswordException();
				if (m_PasswordException != null) {
				    setPrincipal(proxyAuth.getPrincipal());
				}
				m_PageToShow = proxyAuth.getPageToShow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return authResult;
	}

	private boolean kshieldAuthenticated() {
		// Without a URL no server call is made and KeyShield login is skipped.
		if (kshieldUrl == null) {
			return false;
		}
		try {
			// A new client, with its own HTTP client, is created on every call.
			KShieldClient kshieldClient = createKShieldClient();
			NIDPLog.logAppFine("checking user logged from IP: "+m_Request.getRemoteAddr());
			if (debug) {
				System.out.println("KShieldClass.doAuthenticate: checking user logged from IP: "+m_Request.getRemoteAddr());
			}
			UserInfo userInfo = kshieldClient.getUserByIP(m_Request.getRemoteAddr(), usernameAttribute);
			if (userInfo == null) {
				return false;
			} else {
				NIDPLog.logAppFine("returned user: "+userInfo.getUserID());
				if (debug) {
					System.out.println("KShieldClass.doAuthenticate: returned user: "+userInfo.getUserID());
				}
			}
			// Client errors and a malformed URL are logged and treated as "not authenticated" so
			// the fallback still runs. Other runtime exceptions propagate.
			return checkAndSetUserPrincipal(userInfo);
		} catch (KShieldClientException e) {
			NIDPLog.logAppWarning("Cannot retrieve user data from KeyShield SSO Server ["+e.getMessage()+"]");
			if (debug) {
				System.out.println("Cannot retrieve user data from KeyShield SSO Server ["+e.getMessage()+"]");
			}
			return false;
		} catch (IllegalArgumentException e) {
			NIDPLog.logAppWarning("Invalid KeyShield SSO Server url format ["+e.getMessage()+"]");
			if (debug) {
				System.out.println("Invalid KeyShield SSO Server url format ["+e.getMessage()+"]");
			}
			return false;
		}
	}

    protected KShieldClient createKShieldClient() {
		// The username attribute is passed both here and in getUserByIP. Without one, an empty
		// attribute array is sent.
		if (usernameAttribute != null) {
			return new KShieldClient(kshieldUrl, apiKey, new DefaultHttpClient(), new String[] { usernameAttribute });
		} else {
			return new KShieldClient(kshieldUrl, apiKey, new DefaultHttpClient(), new String[0]);
		}
	}

	private boolean checkAndSetUserPrincipal(UserInfo userInfo) {
		// Principals are tried in user-store order, and the first that passes the connector check
		// becomes the principal.
		String username = userInfo.getUsername();
		for (NIDPPrincipal principal: findPrincipals(username)) {
			if (checkConnectorID(userInfo, principal)) {
				setPrincipal(principal);
				NIDPLog.logAppFine("Authenticating user "+username+" ["+principal+"] to user repository "+principal.getAuthorityName());
				return true;
			}
		}
		NIDPLog.logAppFine("Cannost find user for username "+username+" and connectorID "+userInfo.getConnectorID());
		return false;
	}

	@Override
	@SuppressWarnings("deprecation")
	public NIDPPrincipal[] findPrincipals(String username) {
		NIDPPrincipal[][] results = new NIDPPrincipal[m_UserStores.size()][];
		int resLen = 0;

		int i = 0;
		for (UserAuthority ua : m_UserStores) {
			NIDPPrincipal[] principals = ua.searchUserByName(username);
			if (principals != null && principals.length > 0) {
				// i advances only for stores with matches, so results is filled from the front and
				// the trailing null slots are skipped when copying.
				results[i++] = principals;
				resLen += principals.length;
			}
		}

		NIDPPrincipal[] result = new NIDPPrincipal[resLen];
		int offset = 0;
		for (NIDPPrincipal[] principals : results) {
			if (principals != null) {
				System.arraycopy(principals, 0, result, offset, principals.length);
				offset += principals.length;
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private boolean checkConnectorID(UserInfo userInfo, NIDPPrincipal principal) {
		// With no mapping configured, every principal found is accepted.
		if (connectorMap == null || connectorMap.isEmpty()) {
			NIDPLog.logAppFine("No connector map. Auth success");
			return true;
		}
		// The authority's display name is lowercased to match the lowercased map keys. For
		// example, authority "LDAP1" mapped to "edir" accepts a user whose connector ID is "EDir".
		// An authority absent from the map always rejects.
		String authority = principal.getAuthority().getDisplayName().toLowerCase();
		String connID = connectorMap.get(authority);
		NIDPLog.logAppFine("authority "+authority+" mapped to connector "+connID);
		return connID != null && connID.equalsIgnoreCase(userInfo.getConnectorID());
	}

}
