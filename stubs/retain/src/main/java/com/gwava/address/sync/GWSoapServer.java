/*
 * Stand-in for Retain's GWSoapServer (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.address.sync;

/** The trusted application Retain logs in to GroupWise's SOAP interface with */
public class GWSoapServer {
    private final String taName;
    private final String taKey;
    private final boolean ssl;

    public GWSoapServer(String taName, String taKey, boolean ssl) {
        this.taName = taName;
        this.taKey = taKey;
        this.ssl = ssl;
    }

    public String getTAName() {
        return taName;
    }

    public String getTAKey() {
        return taKey;
    }

    public boolean isSsl() {
        return ssl;
    }
}
