/*
 * Stand-in for Retain's AppController (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.authenticate.ldap.LDAPParams;

/** Retain's configuration */
public class AppController {
    private static final AppController instance = new AppController();
    private LDAPParams ldapParams = new LDAPParams(false, null, 389, false, null, null);
    private GWSoapServer gwSoapServer = new GWSoapServer("retain", "", false);
    private boolean newAccountsAllowed;
    private boolean proxyEnabled;

    public static AppController getInstance() {
        return instance;
    }

    public LDAPParams getLDAPParams() {
        return ldapParams;
    }

    public void setLDAPParams(LDAPParams ldapParams) {
        this.ldapParams = ldapParams;
    }

    public GWSoapServer getGWSoapServer() {
        return gwSoapServer;
    }

    public void setGWSoapServer(GWSoapServer gwSoapServer) {
        this.gwSoapServer = gwSoapServer;
    }

    public boolean isNewAccountsAllowed() {
        return newAccountsAllowed;
    }

    public void setNewAccountsAllowed(boolean newAccountsAllowed) {
        this.newAccountsAllowed = newAccountsAllowed;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public void setProxyEnabled(boolean proxyEnabled) {
        this.proxyEnabled = proxyEnabled;
    }
}
