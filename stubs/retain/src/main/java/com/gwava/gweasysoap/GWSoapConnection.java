/*
 * Stand-in for Retain's GWSoapConnection (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.gweasysoap;

/** Where and as whom to log in to GroupWise's SOAP interface */
public class GWSoapConnection {
    final String host;
    final String port;
    final String taName;
    final String mailbox;
    final String taKey;

    public GWSoapConnection(String host, String port, String taName, String mailbox, String taKey, boolean ssl,
            Object options) {
        this.host = host;
        this.port = port;
        this.taName = taName;
        this.mailbox = mailbox;
        this.taKey = taKey;
    }
}
