/*
 * Holds the details the KShield server reports for one IP address, which KShieldClient.getUserByIP
 * returns once it has checked the auth type and the echoed IP. Setters are package-private, so
 * only code in this package fills the object and callers only read it. Username lookup depends on
 * usernameAttribute, which KShieldClient sets after its checks: when it is set, the name comes
 * from the attributes map, otherwise from screenName. AuthType maps the server's one-letter codes
 * to constants, and DEFAULT_ALLOWED_AUTH_TYPES is the set KShieldClient accepts unless told
 * otherwise.
 */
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
 * Single KShield client info for single IP address
 */
public class UserInfo implements Serializable {

    private static final long serialVersionUID = 8935842552519353975L;

    private static final Log log = LogFactory.getLog(UserInfo.class);

    /**
     * Holds EDIRECTORY, ACTIVEDIRECTORY, KRBV5, LDAP and MANUAL. KShieldClient returns null for a
     * user whose auth type is outside its allowed set, so UID and NOT_AUTHENTICATED users are
     * rejected by default.
     */
    public static final EnumSet<AuthType> DEFAULT_ALLOWED_AUTH_TYPES
            = EnumSet.complementOf(EnumSet.of(AuthType.UID, AuthType.NOT_AUTHENTICATED));

    /**
     * KShieldClient always lists this name first in the requested attributes, so GUID lookup can
     * rely on it being asked for.
     */
    static final String GUID_ATTRIBUTE = "x-guid";

    private String usernameAttribute;
    private String userID;
    private String connectorID;
    private String screenName;
    private String ipAddress;
    private AuthType authType;
    private String authMethod;
    private String client;
    private boolean hwTokenPresent;
    private boolean hwTokenEnabled;
    private boolean hwSwitching;
    private boolean manual;
    private final ClientInfo clientInfo = new ClientInfo();
    /**
     * Starts as an empty map so that attribute lookups return empty results instead of failing
     * before the attributes have been set.
     */
    private Map<String, List<String>> attributes = Collections.emptyMap();

    /** Returns username attribute value based on {@link UserInfo#setUsernameAttribute(String)}
     * (ex. CN) or, if no username attribute is set, returns the screenName value.
     */
    public String getUsername() {
        // A non-empty attribute name takes precedence even when that attribute is missing: the
        // result is then null, with no fallback to screenName.
        if (usernameAttribute != null && usernameAttribute.length() > 0) {
            return usernameFromAttribute();
        }

        return screenName;
    }

    /** Returns GUID attribute value
     * You can use this instead of getAttributeValues("x-guid")
     */
    public String getGUID() {
        return guidFromAttribute();
    }

    /** Returns screen name */
    public String getScreenName() {
        return screenName;
    }

    void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Returns full distinguished name */
    public String getUserID() {
        return userID;
    }

    void setUserID(String fdn) {
        this.userID = fdn;
    }

    public AuthType getAuthType() {
        return authType;
    }

    void setAuthType(AuthType authType) {
        this.authType = authType;
    }

    public String getConnectorID() {
        return connectorID;
    }

    void setConnectorID(String connectorID) {
        this.connectorID = connectorID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Deprecated
    public boolean isManual() {
        return manual;
    }

    @Deprecated
    void setManual(boolean manual) {
        this.manual = manual;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getClient() {
        return client;
    }

    void setClient(String client) {
        this.client = client;
    }

    public boolean isHwTokenPresent() {
        return hwTokenPresent;
    }

    void setHwTokenPresent(boolean hwTokenPresent) {
        this.hwTokenPresent = hwTokenPresent;
    }

    public boolean isHwTokenEnabled() {
        return hwTokenEnabled;
    }

    void setHwTokenEnabled(boolean hwTokenEnabled) {
        this.hwTokenEnabled = hwTokenEnabled;
    }

    public boolean isHwSwitching() {
        return hwSwitching;
    }

    void setHwSwitching(boolean hwSwitching) {
        this.hwSwitching = hwSwitching;
    }

    public Map<String, List<String>> getAttributes() {
        return attributes;
    }

    public List<String> getAttributeValues(String attributeName) {
        // Keys are looked up in lower case, so "CN" and "cn" both find the "cn" entry. A null
        // attributeName throws NullPointerException.
        List<String> values = attributes.get(attributeName.toLowerCase());
        if (values == null) {
            // A missing attribute yields an empty list rather than null, so callers can iterate
            // without a null check.
            return Collections.emptyList();
        }
        return values;
    }

    public String getAttributeValue(String attributeName) {
        List<String> values = attributes.get(attributeName.toLowerCase());
        // Unlike getAttributeValues, a missing or empty attribute gives null here, and only the
        // first of several values is returned.
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    void setAttributes(Map<String, List<String>> attributes) {
        this.attributes = attributes;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /** Returns the name of attribute which is returned by {@link UserInfo#getUsername()} */
    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    /** Sets the name of attribute which is returned by {@link UserInfo#getUsername()}, this is normally set by
     * {@link KShieldClient} when loading user info
     * @param usernameAttribute name of the username attribute
     */
    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    @Override
    public String toString() {
        // Gives the userID, which is null when the server reported no user.
        return userID;
    }

    private String usernameFromAttribute() {
        // The attribute name is lower-cased as in getAttributeValues; with "CN" set, the "cn"
        // entry is read.
        List<String> values = attributes.get(usernameAttribute.toLowerCase());
        if (values == null || values.isEmpty()) {
            log.warn("Cannot retrieve valid username attribute, returned attribute values: " + usernameAttribute.toLowerCase() +  " = " + values);
            return null;
        }
        // Several values are logged but not rejected; the first one wins.
        if (values.size() > 1) {
            log.warn("Multiple values for usernameAttribute: " + usernameAttribute.toLowerCase() +  " = " + values);
        }
        return values.get(0);
    }

    private String guidFromAttribute() {
        // Unlike the username lookup this key is not lower-cased, and it is already lower case.
        List<String> values = attributes.get(GUID_ATTRIBUTE);
        if (values == null || values.isEmpty()) {
            log.warn("Cannot retrieve valid GUID attribute, returned attribute values: " + GUID_ATTRIBUTE +  " = " + values);
            return null;
        }
        if (values.size() > 1) {
            log.warn("Multiple values for GUID: " + GUID_ATTRIBUTE +  " = " + values);
        }
        return values.get(0);
    }

    /**
     * Each constant except NOT_AUTHENTICATED carries the single-letter code the server uses for
     * it.
     */
    public static enum AuthType {
        NOT_AUTHENTICATED(null),
        UID("U"),
        EDIRECTORY("E"),
        ACTIVEDIRECTORY("A"),
        KRBV5("K"),
        @Deprecated
        LDAP("L"),
        MANUAL("M");

        private final String code;
        /**
         * Filled by the static block below, which runs after all constants exist, so values() is
         * complete at that point.
         */
        private static final Map<String,AuthType> CODE_TO_AUTH_TYPE_MAP = new HashMap<>();

        static {
            for (AuthType val : AuthType.values()) {
                // NOT_AUTHENTICATED has no code and stays out of the map; it is reached only as
                // the fallback in fromCode.
                if (val.code != null) {
                    CODE_TO_AUTH_TYPE_MAP.put(val.code, val);
                }
            }
        }

        private AuthType(String code) {
            this.code = code;
        }

        public static AuthType fromCode(String code) {
            // For example, "K" finds KRBV5, while an unknown code such as "X", or null
            // (HashMap.get allows a null key), finds nothing and falls through to
            // NOT_AUTHENTICATED.
            AuthType val = CODE_TO_AUTH_TYPE_MAP.get(code);
            if (val != null) {
                return val;
            }
            return NOT_AUTHENTICATED;
        }

        public String code() {
            return code;
        }
    }

    /**
     * Describes the machine the KShield client runs on for this user; UserInfo always holds
     * exactly one instance, created with the object.
     */
    public static class ClientInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        private String clientVersion;
        private String clientOS;
        private String clientOSVersion;
        private String clientHostname;
        private String stationKey;

        public String getClientVersion() {
            return clientVersion;
        }

        void setClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
        }

        public String getClientOS() {
            return clientOS;
        }

        void setClientOS(String clientOS) {
            this.clientOS = clientOS;
        }

        public String getClientOSVersion() {
            return clientOSVersion;
        }

        void setClientOSVersion(String clientOSVersion) {
            this.clientOSVersion = clientOSVersion;
        }

        public String getClientHostname() {
            return clientHostname;
        }

        void setClientHostname(String clientHostname) {
            this.clientHostname = clientHostname;
        }

        public String getStationKey() {
            // When no station key was reported, the hostname stands in, so the result is null only
            // when both are missing.
            if (stationKey != null) {
                return stationKey;
            } else {
                return clientHostname;
            }
        }

        void setStationKey(String stationKey) {
            this.stationKey = stationKey;
        }
    }
}
