/*
 * Stand-in for Retain's LDAPParams (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate.ldap;

/** Retain's LDAP settings */
public class LDAPParams {
    private boolean enabled;
    private boolean ssl;
    private String host;
    private int port;
    private String adminDN;
    private String adminPass;

    public LDAPParams(boolean enabled, String host, int port, boolean ssl, String adminDN, String adminPass) {
        this.enabled = enabled;
        this.host = host;
        this.port = port;
        this.ssl = ssl;
        this.adminDN = adminDN;
        this.adminPass = adminPass;
    }

    public boolean isLDAPEnabled() {
        return enabled;
    }

    public boolean isSsl() {
        return ssl;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getAdminDN() {
        return adminDN;
    }

    public String getAdminPass() {
        return adminPass;
    }
}
