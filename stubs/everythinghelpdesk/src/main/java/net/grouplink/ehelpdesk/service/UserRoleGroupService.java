/*
 * Stand-in for EverythingHelpDesk's UserRoleGroupService (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.service;

import java.util.ArrayList;
import java.util.List;

import net.grouplink.ehelpdesk.domain.Role;
import net.grouplink.ehelpdesk.domain.UserRoleGroup;

public class UserRoleGroupService {
    private final List<UserRoleGroup> roleGroups = new ArrayList<UserRoleGroup>();

    public void addUserRoleGroup(UserRoleGroup roleGroup) {
        roleGroups.add(roleGroup);
    }

    public List<UserRoleGroup> getUserRoleGroupByUserId(Integer userId) {
        List<UserRoleGroup> list = new ArrayList<UserRoleGroup>();
        for (UserRoleGroup roleGroup : roleGroups) {
            if (roleGroup.getUser().getId().equals(userId)) {
                list.add(roleGroup);
            }
        }
        return list;
    }

    public Integer getTechnicianCount() {
        int count = 0;
        for (UserRoleGroup roleGroup : roleGroups) {
            if (Role.ROLE_TECHNICIAN_ID.equals(roleGroup.getRoleId())) {
                count++;
            }
        }
        return count;
    }
}
