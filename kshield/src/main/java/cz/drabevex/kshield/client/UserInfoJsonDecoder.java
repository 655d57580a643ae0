/*
 * Builds a UserInfo from a KeyShield JSON reply. decodeFromStream reads the response body as UTF-8
 * into one string and hands it to decode, which parses it with JSONUtil. decode then copies each
 * named field onto the UserInfo and onto its ClientInfo through package-private setters. The
 * attributes object becomes a read-only map from names to string lists. If parsing does not give a
 * JSON object, decode returns a UserInfo with no fields set rather than null.
 */
package cz.drabevex.kshield.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UserInfo decoder from JSON format. 
 */
final class UserInfoJsonDecoder {

	private static final String SCREEN_NAME_FLD = "screenName";
	private static final String FDN_FLD = "fdn";
	private static final String IP_ADDRESS_FLD = "ipAddress";
	private static final String MANUAL_FLD = "manual";
	private static final String CONNECTOR_ID_FLD = "connectorID";
	private static final String AUTH_TYPE_FLD = "authType";
	private static final String ATTRIBUTES_FLD = "attributes";
	private static final String AUTH_METHOD_FLD = "authMethod";
	private static final String CLIENT_FLD = "client";
	private static final String HW_TOKEN_PRESENT_FLD = "hwTokenPresent";
	private static final String HW_TOKEN_ENABLED_FLD = "hwTokenEnabled";
	private static final String HW_SWITCHING_FLD = "hwSwitching";
	private static final String CLIENT_VERSION_FLD = "clientVersion";
	private static final String CLIENT_OS_FLD = "clientOS";
	private static final String CLIENT_OS_VERSION_FLD = "clientOSVersion";
	private static final String CLIENT_HOSTNAME_FLD = "clientHostname";
	private static final String STATION_KEY_FLD = "stationKey";
	
    /**
     * method decode and create UserInfo instance 
     * @param json - UserInfo json object.
     * @return UserInfo structure.
     */
    static UserInfo decode(String json) {
    	// Created before parsing so callers get a non-null result even when the branch below is
    	// skipped.
    	UserInfo userInfo = new UserInfo();
    	JSONUtil.JSONValue value = JSONUtil.parse(json);
    	if (value != null && value.isHash()) {
    		userInfo.setScreenName(value.asHash().get(SCREEN_NAME_FLD).asString());
    		userInfo.setUserID(value.asHash().get(FDN_FLD).asString());
    		userInfo.setIpAddress(value.asHash().get(IP_ADDRESS_FLD).asString());
    		userInfo.setManual(value.asHash().get(MANUAL_FLD).asBoolean());
    		userInfo.setConnectorID(value.asHash().get(CONNECTOR_ID_FLD).asString());
    		// fromCode turns an unknown or null code into NOT_AUTHENTICATED, e.g. "M" gives MANUAL
    		// while "X" gives NOT_AUTHENTICATED.
    		userInfo.setAuthType(UserInfo.AuthType.fromCode(value.asHash().get(AUTH_TYPE_FLD).asString()));
    		// The attributes entry is read as a JSON object and its entries are converted by
    		// toAttributes.
    		userInfo.setAttributes(toAttributes(value.asHash().get(ATTRIBUTES_FLD).asHash()));
    		userInfo.setAuthMethod(value.asHash().get(AUTH_METHOD_FLD).asString());
    		userInfo.setClient(value.asHash().get(CLIENT_FLD).asString());
    		userInfo.setHwTokenPresent(value.asHash().get(HW_TOKEN_PRESENT_FLD).asBoolean());
    		userInfo.setHwTokenEnabled(value.asHash().get(HW_TOKEN_ENABLED_FLD).asBoolean());
    		userInfo.setHwSwitching(value.asHash().get(HW_SWITCHING_FLD).asBoolean());
    		// The version, OS, hostname and station key fields are set on the ClientInfo that the
    		// UserInfo hands back, not on the UserInfo itself.
    		UserInfo.ClientInfo clientInfo = userInfo.getClientInfo();
    		clientInfo.setClientVersion(value.asHash().get(CLIENT_VERSION_FLD).asString());
    		clientInfo.setClientOS(value.asHash().get(CLIENT_OS_FLD).asString());
    		clientInfo.setClientOSVersion(value.asHash().get(CLIENT_OS_VERSION_FLD).asString());
    		clientInfo.setClientHostname(value.asHash().get(CLIENT_HOSTNAME_FLD).asString());
    		clientInfo.setStationKey(value.asHash().get(STATION_KEY_FLD).asString());
    	}
    	return userInfo;    	
    }
    
    /**
     * UserInfo decoder.
     * @param content - json encoded userInfo, taken from entity. 
     * @return UserInfo object.
     * @throws IOException when content cannot be read
     */
    static UserInfo decodeFromStream(InputStream content) throws IOException {
    	// Decoding is fixed to UTF-8 whatever charset the response declares; the stream is read to
    	// its end but not closed here, so closing it is left to the caller.
    	InputStreamReader reader= new InputStreamReader(content,"UTF-8");
		// 600 and 200 are only sizing hints; a longer body makes the builder grow.
		StringBuilder sb=new StringBuilder(600);
		char[] buf=new char[200];
		int count=0;
		// read returns -1 at end of stream, and any other count appends that many chars and loops
		// again, e.g. a 450-char body is read as 200, 200, 50, then -1.
		while(count!=-1){
			count=reader.read(buf);				
			if(count!=-1) sb.append(buf, 0, count);
		}
    	return decode(sb.toString());
    }

    private static Map<String, List<String>> toAttributes(JSONUtil.JSONHash hash) {
    	Map<String, List<String>> result = new HashMap<String, List<String>>();
    	for (Map.Entry<String, JSONUtil.JSONValue> entry : hash.hash().entrySet()) {
    		// UserInfo looks attributes up by lower-case name
    		result.put(entry.getKey().toLowerCase(), stringListValue(entry.getValue()));
    	}
    	// Callers of getAttributes cannot modify the map; two keys that differ only in case
    	// collapse into one entry, and whichever is iterated last wins.
    	return Collections.unmodifiableMap(result);
    }
    
    /**
     * Maps one JSON attribute value to strings in three cases: null gives an empty list, an array
     * gives its elements, and anything else gives a one-element list of its asString value.
     */
    private static List<String> stringListValue(JSONUtil.JSONValue value) {
    	List<String> result;
		// With an empty list, getAttributeValue returns null and getAttributeValues returns the
		// empty list.
		if (value.isNull()) {
			// null
			result = Collections.emptyList();
		} else if (value.isArray()) {
			// array
			List<String> strings = new ArrayList<String>(value.asArray().size());
			// Element order is kept, e.g. ["a","b"] gives [a, b], so getAttributeValue returns
			// "a".
			for (JSONUtil.JSONValue val : value.asArray().values()) {
				strings.add(val.asString());
			}
			result = Collections.unmodifiableList(strings);
		} else {
			// string
			result = Collections.singletonList(value.asString());
		}
		return result;
    }
    
    /**
     * Private so the class is used only through its static methods.
     */
    private UserInfoJsonDecoder() {
    }
}
