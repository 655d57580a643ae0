/*
 * Stand-in for Filr's AclResourceDriver (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection.acl;

import org.kablink.teaming.domain.ResourceDriverConfig;
import org.kablink.teaming.fi.connection.ResourceDriver;

/** A net folder driver whose files carry ACLs */
public class AclResourceDriver implements ResourceDriver {
    private final String name;
    private final ResourceDriverConfig config;

    public AclResourceDriver(String name, ResourceDriverConfig config) {
        this.name = name;
        this.config = config;
    }

    @Override
    public String getName() {
        return name;
    }

    public ResourceDriverConfig getConfig() {
        return config;
    }

    public AclResourceSession openSessionProxyMode(String accountName, String password, Object options) {
        return new AclResourceSession("proxy-mode session on " + name + " as " + accountName);
    }

    public AclResourceSession openSessionUserMode(String userName) {
        return new AclResourceSession("user-mode session on " + name + " as " + userName);
    }
}
