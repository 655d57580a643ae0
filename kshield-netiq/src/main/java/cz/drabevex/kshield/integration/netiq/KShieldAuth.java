/*
 * Static helpers that read this integration's settings from the authentication-class properties:
 * the KeyShield server URL, API key, username attribute and debug flag, plus a map from authority
 * name to connector ID. Blank or whitespace-only values come back as null, and only a missing URL
 * logs a warning. The class is a holder of constants and static methods and cannot be
 * instantiated.
 */
package cz.drabevex.kshield.integration.netiq;

import com.novell.nidp.logging.NIDPLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class KShieldAuth {
	public static final String URL_PARAM = "kshieldUrl";
	public static final String API_KEY_PARAM = "apiKey";
	public static final String USERNAME_ATTR_PARAM = "usernameAttribute";
	public static final String CONNECTOR_PARAM_SUFFIX = ".connectorID";
	public static final String FALLBACK_CLASS_PARAM = "fallbackClass";
	public static final String DEBUG_PARAM = "debug";
	
	public static String getKShieldUrl(Properties props) {
		String kshieldUrl = props.getProperty(URL_PARAM);
		if (kshieldUrl == null || kshieldUrl.trim().isEmpty()) {
			NIDPLog.logAppWarning("Missing KeyShield SSO Server url parameter (paramName="+URL_PARAM+")!");
			return null;
		}
		return kshieldUrl;
	}

	public static String getKShieldApiKey(Properties props) {
		String apiKey = props.getProperty(API_KEY_PARAM);
		if (apiKey == null || apiKey.trim().isEmpty()) {
			return null;
		}
		return apiKey;
	}

	public static String getKShieldUsernameAttribute(Properties props) {
		String usernameAttr = props.getProperty(USERNAME_ATTR_PARAM);
		if (usernameAttr == null || usernameAttr.trim().isEmpty()) {
			return null;
		}
		return usernameAttr;
	}

	/**
	 * Each key ending in ".connectorID" yields one entry, and both key and value are lowercased,
	 * so "LDAP1.connectorID=EDir" becomes ldap1 -> edir. Keys differing only in case collapse to
	 * one entry, and the one iterated last wins.
	 */
	public static Map<String, String> getConnectorMap(Properties props) {
		Map<String, String> connectorMap = new HashMap<String, String>();
		for (Object key: props.keySet()) {
			if (key instanceof String) {
				String connectorKey = (String)key;
				if (connectorKey.endsWith(CONNECTOR_PARAM_SUFFIX)) {
					String authID = connectorKey.substring(0, connectorKey.lastIndexOf(CONNECTOR_PARAM_SUFFIX)).toLowerCase();
					// A key whose value is not a String gets "" as its connector ID instead of
					// null.
					String connectorID = props.getProperty(connectorKey, "").toLowerCase();
					NIDPLog.logAppFine(String.format("Adding authority %s to connectorID %s mapping", authID, connectorID));
					connectorMap.put(authID, connectorID);
				}
			}
		}
		return connectorMap;
	}

	public static boolean isDebugEnabled(Properties props) {
		String debugParam = props.getProperty(DEBUG_PARAM);
		// Only "true" in any letter case enables debugging; an absent or other value gives false.
		return debugParam != null && "true".equalsIgnoreCase(debugParam); 
	}

	private KShieldAuth() {}
}
