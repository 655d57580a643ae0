/*
 * Stand-in for Filr's RequestContext (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.context.request;

import org.kablink.teaming.domain.User;

/** The zone and user a request runs for */
public class RequestContext {
    private final String zoneName;
    private final String userName;
    private User user;

    public RequestContext(String zoneName, String userName, Object session) {
        this.zoneName = zoneName;
        this.userName = userName;
    }

    public String getZoneName() {
        return zoneName;
    }

    /** Resolves the user by name: here a user with no password */
    public RequestContext resolve() {
        if (user == null) {
            user = new User(userName, null, null);
        }
        return this;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
