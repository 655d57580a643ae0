/*
 * Stand-in for Filr's User (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

/** A Vibe user; the password is kept as given */
public class User {
    private final String name;
    private final String ldapGuid;
    private String password;

    public User(String name, String password, String ldapGuid) {
        this.name = name;
        this.password = password;
        this.ldapGuid = ldapGuid;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLdapGuid() {
        return ldapGuid;
    }

    @Override
    public String toString() {
        return name;
    }
}
