/*
 * Stand-in for EverythingHelpDesk's User (the help desk can't be had): plain in-memory
 * data with only the members the KShield plug-in and the runner use.
 */
package net.grouplink.ehelpdesk.domain;

/** A help desk user; the administrator has the id ADMIN_ID */
public class User {
    public static final Integer ADMIN_ID = 0;

    private final Integer id;
    private final String loginId;

    public User(Integer id, String loginId) {
        this.id = id;
        this.loginId = loginId;
    }

    public Integer getId() {
        return id;
    }

    public String getLoginId() {
        return loginId;
    }

    @Override
    public String toString() {
        return loginId;
    }
}
