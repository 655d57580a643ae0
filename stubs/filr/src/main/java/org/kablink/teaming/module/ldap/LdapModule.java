/*
 * Stand-in for Filr's LdapModule (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.module.ldap;

import java.util.HashMap;
import java.util.Map;

import org.kablink.teaming.domain.LdapConnectionConfig;

/** The LDAP directory: the GUID of each user name */
public class LdapModule {
    private final Map<String, String> guids = new HashMap<String, String>();

    public void addEntry(String username, String ldapGuid) {
        guids.put(username.toLowerCase(), ldapGuid);
    }

    public String readLdapGuidFromDirectory(String username, Long zoneId) {
        return guids.get(username.toLowerCase());
    }

    public String readLdapGuidFromDirectory(String username, Long zoneId, LdapConnectionConfig config) {
        return readLdapGuidFromDirectory(username, zoneId);
    }
}
