/*
 * Stand-in for EverythingHelpDesk's GroupService (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.service;

import java.util.ArrayList;
import java.util.List;

import net.grouplink.ehelpdesk.domain.Group;

public class GroupService {
    private final List<Group> groups = new ArrayList<Group>();

    public void addGroup(Group group) {
        groups.add(group);
    }

    public List<Group> getGroups() {
        return groups;
    }
}
