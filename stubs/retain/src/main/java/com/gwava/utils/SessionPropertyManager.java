/*
 * Stand-in for Retain's SessionPropertyManager (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.gwava.cfg.model.UserUID;

/** Users' groups and UIDs */
public class SessionPropertyManager {
    private static final Map<String, String> groups = new ConcurrentHashMap<String, String>();
    private static final Map<String, UserUID> uids = new ConcurrentHashMap<String, UserUID>();

    public static void updateGroup(String group, String mailbox) {
        groups.put(mailbox, group);
    }

    public static void updateUID(UserUID uid) {
        uids.put(uid.getUserName(), uid);
    }
}
