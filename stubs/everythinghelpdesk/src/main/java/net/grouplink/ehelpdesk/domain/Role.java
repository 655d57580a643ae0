/*
 * Stand-in for EverythingHelpDesk's Role (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.domain;

public class Role {
    public static final Integer ROLE_TECHNICIAN_ID = 3;
    public static final Integer ROLE_USER_ID = 4;
}
