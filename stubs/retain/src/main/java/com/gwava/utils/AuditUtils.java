/*
 * Stand-in for Retain's AuditUtils (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.utils;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.gwava.dao.AuditProperty;

/** Retain's audit log, in memory */
public class AuditUtils {
    private static final List<String> log = new CopyOnWriteArrayList<String>();

    public static void auditLogin(String remoteAddr, boolean success, String mailbox, String uid,
            Set<AuditProperty> properties) {
        log.add((success ? "login " : "failed login ") + mailbox + " from " + remoteAddr + " uid " + uid
                + (properties != null ? " " + properties : ""));
    }

    public static List<String> getLog() {
        return log;
    }
}
