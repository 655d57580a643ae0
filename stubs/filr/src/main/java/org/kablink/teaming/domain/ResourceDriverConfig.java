/*
 * Stand-in for Filr's ResourceDriverConfig (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

/** A net folder server's proxy account */
public class ResourceDriverConfig {
    private final String accountName;
    private final String password;

    public ResourceDriverConfig(String accountName, String password) {
        this.accountName = accountName;
        this.password = password;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getPassword() {
        return password;
    }
}
