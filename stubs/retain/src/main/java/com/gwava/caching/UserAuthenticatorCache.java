/*
 * Stand-in for Retain's UserAuthenticatorCache (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.caching;

import java.util.HashSet;
import java.util.Set;

public class UserAuthenticatorCache {
    private static final Set<String> notPermitted = new HashSet<String>();

    public static void addAccountNotPermitted(String mailbox) {
        notPermitted.add(mailbox);
    }

    public static boolean inAccountsNotPermitted(String mailbox) {
        return notPermitted.contains(mailbox);
    }
}
