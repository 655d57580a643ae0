/*
 * Stand-in for Retain's AuthenticationResult (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate;

import java.util.Vector;

/** The outcome of a login, kept in the session's tokens */
public class AuthenticationResult {
    private final boolean success;
    private final String internalUUID;
    private final String mailbox;
    private final Authenticator.Methods method;

    public AuthenticationResult(boolean success, Vector<ProxyObject> proxies, String internalUUID, String mailbox,
            String applicationUUID, Authenticator.Methods method) {
        this.success = success;
        this.internalUUID = internalUUID;
        this.mailbox = mailbox;
        this.method = method;
    }

    @Override
    public String toString() {
        return (success ? "authenticated " : "refused ") + mailbox + " (uid " + internalUUID + ", " + method + ")";
    }
}
