/*
 * Stand-in for Retain's LockoutManager (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate;

import java.util.HashSet;
import java.util.Set;

/** Mailboxes locked out after failed logins */
public class LockoutManager {
    private static final LockoutManager instance = new LockoutManager();
    private final Set<String> locked = new HashSet<String>();

    public static LockoutManager getInstance() {
        return instance;
    }

    public void lock(String mailbox) {
        locked.add(mailbox);
    }

    public boolean isLocked(String mailbox) {
        return locked.contains(mailbox);
    }
}
