/*
 * Stand-in for Retain's LicenseUtil (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.licensing;

/**
 * Retain's licence check. The stand-in has no licence: the base licence has always expired, and
 * nothing sets it otherwise.
 */
public class LicenseUtil {
    public static boolean baseExpired() {
        return true;
    }

    public static long getRemainingBaseSeconds() {
        return 0;
    }
}
