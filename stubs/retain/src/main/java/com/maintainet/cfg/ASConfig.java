/*
 * Stand-in for Retain's ASConfig (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.maintainet.cfg;

/** Retain's configuration file; the stand-in's configuration is in memory, so there is nothing to reload */
public class ASConfig {
    public static void reloadCfg() {
    }
}
