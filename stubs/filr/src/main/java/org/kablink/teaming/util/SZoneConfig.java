/*
 * Stand-in for Filr's SZoneConfig (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.util;

public class SZoneConfig {
    public static String getGuestUserName(String zoneName) {
        return "guest";
    }
}
