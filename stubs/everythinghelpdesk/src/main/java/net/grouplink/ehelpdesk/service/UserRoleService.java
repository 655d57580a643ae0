/*
 * Stand-in for EverythingHelpDesk's UserRoleService (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.service;

import java.util.HashMap;
import java.util.Map;

import net.grouplink.ehelpdesk.domain.User;

/** Users by login name and role; names are matched exactly */
public class UserRoleService {
    private final Map<String, User> users = new HashMap<String, User>();

    public void addUser(User user, Integer roleId) {
        users.put(user.getLoginId() + "/" + roleId, user);
    }

    public User getUserByUserNameAndRoleId(String userName, Integer roleId) {
        return users.get(userName + "/" + roleId);
    }
}
