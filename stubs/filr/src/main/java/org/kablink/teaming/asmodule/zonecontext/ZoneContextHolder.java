/*
 * Stand-in for Filr's ZoneContextHolder (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.asmodule.zonecontext;

public class ZoneContextHolder {
    private static final ThreadLocal<String> serverName = new ThreadLocal<String>();

    public static String getServerName() {
        return serverName.get();
    }

    public static void setServerName(String name) {
        serverName.set(name);
    }

    public static void clear() {
        serverName.remove();
    }
}
