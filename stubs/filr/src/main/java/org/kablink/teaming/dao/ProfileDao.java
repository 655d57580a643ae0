/*
 * Stand-in for Filr's ProfileDao (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.kablink.teaming.domain.NoUserByTheNameException;
import org.kablink.teaming.domain.User;

/** Vibe users by zone */
public class ProfileDao {
    private final Map<String, List<User>> users = new HashMap<String, List<User>>();

    public void addUser(String zoneName, User user) {
        if (!users.containsKey(zoneName)) {
            users.put(zoneName, new ArrayList<User>());
        }
        users.get(zoneName).add(user);
    }

    private List<User> zone(String zoneName) {
        return users.containsKey(zoneName) ? users.get(zoneName) : new ArrayList<User>();
    }

    public User findUserByName(String name, String zoneName) {
        for (User user : zone(zoneName)) {
            if (user.getName().equalsIgnoreCase(name)) {
                return user;
            }
        }
        throw new NoUserByTheNameException(name);
    }

    public User findUserByLdapGuid(String ldapGuid, String zoneName) {
        for (User user : zone(zoneName)) {
            if (ldapGuid.equalsIgnoreCase(user.getLdapGuid())) {
                return user;
            }
        }
        return null;
    }
}
