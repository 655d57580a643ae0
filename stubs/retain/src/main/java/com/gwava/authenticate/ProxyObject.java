/*
 * Stand-in for Retain's ProxyObject (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate;

/** A mailbox the user may open as a proxy */
public class ProxyObject {
    private final String mailbox;

    public ProxyObject(String mailbox) {
        this.mailbox = mailbox;
    }

    @Override
    public String toString() {
        return mailbox;
    }
}
