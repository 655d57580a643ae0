package cz.drabevex.kshield.client;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * User Identity metadata
 */
public class UserInfo implements Serializable {
	
	private static final long serialVersionUID = 8935842552519353975L;
	
	private String usernameAttribute;
	private String userID;
	private String connectorID;
	private String screenName;
	private String ipAddress;
	private AuthType authType;
	private boolean manual;
	/**
	 * Starts as an immutable empty map, so lookups never hit null before setAttributes runs; the
	 * decoder replaces it with an unmodifiable map.
	 */
	private Map<String, List<String>> attributes = Collections.emptyMap();
	
	/**
	 * Get username
	 * The returned value depends on 'usernameAttribute':
	 * If usernameAttribute is null or empty then just return ScreenName.
	 * Otherwise returns the first value of the attribute specified as usernameAttribute value.
	 */
	public String getUsername() {
		// An empty usernameAttribute counts as unset, so the screen name is used just as for null.
		if (usernameAttribute != null && usernameAttribute.length() > 0) {
			// This can return null when the attribute is absent or has no values; it does not fall
			// back to the screen name.
			return usernameFromAttribute();
		}
		return screenName;
	}

	/**
	 * Screen name of the user
	 */
	public String getScreenName() {
		return screenName;
	}
	
	void setScreenName(String screenName) {
		this.screenName = screenName;
	}
	
	/**
	 * Unique user id refers to the user for the authentication source
	 */
	public String getUserID() {
		return userID;
	}
	
	void setUserID(String fdn) {
		this.userID = fdn;
	}

	/**
	 * Indicates authentication type used for getting userinfo
	 */
	public AuthType getAuthType() {
		return authType;
	}
	
	void setAuthType(AuthType authType) {
		this.authType = authType;
	}

	/**
	 * When authenticated using connectors, this is ID of connector
	 * who resolved the identity
	 */
	public String getConnectorID() {
		return connectorID;
	}
	
	void setConnectorID(String connectorID) {
		this.connectorID = connectorID;
	}

	/**
	 * Client IP address
	 */
	public String getIpAddress() {
		return ipAddress;
	}
	
	void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	/**
	 * User is provided manually
	 * @deprecated use getAuthType to access authentication type
	 */
	@Deprecated
	public boolean isManual() {
		return manual;
	}
	
	void setManual(boolean manual) {
		this.manual = manual;
	}
	
	/**
	 * User attributes.
	 */
	public Map<String, List<String>> getAttributes() {
		return attributes;
	}
	
	/**
	 * Never returns null: an absent attribute gives an immutable empty list, and a present list is
	 * returned as stored.
	 */
	public List<String> getAttributeValues(String attributeName) {
		List<String> values = attributes.get(attributeName);
		if (values == null) {
			return Collections.emptyList();
		}
		return values;
	}
	
	/**
	 * Return single value of given attribute.
	 * In case of multiple values it returns the first one in the list.
	 */
	public String getAttributeValue(String attributeName) {
		List<String> values = attributes.get(attributeName);
		if (values != null && !values.isEmpty()) {
			return values.get(0);
		}
		return null;
	}

	void setAttributes(Map<String, List<String>> attributes) {
		this.attributes = attributes;
	}

	/** Determines which user attribute will be used as username attribute in getUsername
	 * Disabled by default
	 */
	public String getUsernameAttribute() {
		return usernameAttribute;
	}
	
	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}
	
	@Override
	public String toString() {
		// Returns the user ID (fdn), so it is null when the JSON had no fdn.
		return userID;
	}
	
	private String usernameFromAttribute() {
		List<String> values = attributes.get(usernameAttribute);
		if (values != null && !values.isEmpty()) {
			// With several values, the first one is used and a warning is logged.
			if (values.size() > 1) {
				log.warn("Multiple values for usernameAttribute: " + usernameAttribute + " = " + values);
			}
			return values.get(0);
		} else {
			log.warn("Cannot retrieve valid username attribute, returned attribute values: " + usernameAttribute + " = " + values);
			return null;
		}
	}

	/** AuthType is originally specified  as String first char.
	 *  We will mantain it as enum.
	 */
	public static enum AuthType {
		NOT_AUTHENTICATED(null),
		UID("U"),
		EDIRECTORY("E"),
		ACTIVEDIRECTORY("A"),
		/**
		 * LDAP AuthType has 'L' prefix.
		 */
		@Deprecated
		LDAP("L"),
		MANUAL("M");
		
		private final String code;
		/**
		 * Unknown codes, null and the empty string all map to NOT_AUTHENTICATED rather than
		 * throwing.
		 */
		public static AuthType fromCode(String code) {
			AuthType val = CODE_TO_AUTH_TYPE_MAP.get(code);
			if (val != null) {
				return val;
			}
			return AuthType.NOT_AUTHENTICATED;
		}
		
		private static final Map<String, AuthType> CODE_TO_AUTH_TYPE_MAP;
		static {
			CODE_TO_AUTH_TYPE_MAP = new HashMap<String, AuthType>();
			for (AuthType val : values()) {
				// NOT_AUTHENTICATED has no code, so it is left out and is reached only through the
				// fallback in fromCode.
				if (val.code != null) {
					CODE_TO_AUTH_TYPE_MAP.put(val.code, val);
				}
			}
		}
		private AuthType(String code) {
			this.code = code;
		}
	}
	
	/**
	 * Declared after the enum; it is static, so it is initialised before any instance method can
	 * log.
	 */
	private static final Log log = LogFactory.getLog(UserInfo.class);
	
	/**
	 * Default enabled and allowed identity provider types.
	 */
	public static final EnumSet<AuthType> DEFAULT_ALLOWED_AUTH_TYPES = EnumSet.complementOf(
			EnumSet.of(AuthType.UID, AuthType.NOT_AUTHENTICATED));
	
}
