/*
 * Stand-in for EverythingHelpDesk's UserRoleGroup (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.domain;

/** A user's role in a group */
public class UserRoleGroup {
    private final User user;
    private final Integer roleId;
    private final Group group;

    public UserRoleGroup(User user, Integer roleId, Group group) {
        this.user = user;
        this.roleId = roleId;
        this.group = group;
    }

    public User getUser() {
        return user;
    }

    public Integer getRoleId() {
        return roleId;
    }

    public Group getGroup() {
        return group;
    }
}
