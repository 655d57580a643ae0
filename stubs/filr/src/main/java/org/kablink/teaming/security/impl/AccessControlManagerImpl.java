/*
 * Stand-in for Filr's AccessControlManagerImpl (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.security.impl;

public class AccessControlManagerImpl {
    private static final ThreadLocal<Boolean> disabled = new ThreadLocal<Boolean>();

    public static void temporarilyDisableAccessCheckForThisThread() {
        disabled.set(Boolean.TRUE);
    }

    public static void bringAccessCheckBackToNormalForThisThread() {
        disabled.remove();
    }
}
