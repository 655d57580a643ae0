/*
 * Stand-in for NetIQ Access Manager's UserAuthority (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.common.authority;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.novell.nidp.NIDPPrincipal;

/** A user store: user names and passwords */
public class UserAuthority {
    private final String displayName;
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();

    public UserAuthority(String displayName) {
        this.displayName = displayName;
    }

    public void addUser(String name, String password) {
        passwords.put(name.toLowerCase(), password);
    }

    public String getDisplayName() {
        return displayName;
    }

    public NIDPPrincipal[] searchUserByName(String name) {
        List<NIDPPrincipal> found = new ArrayList<NIDPPrincipal>();
        if (name != null && passwords.containsKey(name.toLowerCase())) {
            found.add(new NIDPPrincipal(this, name.toLowerCase()));
        }
        return found.toArray(new NIDPPrincipal[found.size()]);
    }

    public boolean checkPassword(String name, String password) {
        String stored = passwords.get(name.toLowerCase());
        return stored != null && stored.equals(password);
    }
}
