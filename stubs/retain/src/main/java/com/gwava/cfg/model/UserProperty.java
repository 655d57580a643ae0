/*
 * Stand-in for Retain's UserProperty (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.model;

public class UserProperty {
    private final User user;
    private final String name;
    private final String value;

    public UserProperty(User user, String name, String value) {
        this.user = user;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return user.getUserId() + "." + name + "=" + value;
    }
}
