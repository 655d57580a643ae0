/*
 * Stand-in for NetIQ Access Manager's NIDPLog (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.logging;

/** The identity server's application log, written to standard error */
public class NIDPLog {
    public static boolean isLoggableAppFine() {
        return true;
    }

    public static void logAppFine(String message) {
        System.err.println("NIDP FINE: " + message);
    }

    public static void logAppWarning(String message) {
        System.err.println("NIDP WARNING: " + message);
    }

    public static void logAppWarning(Throwable e, String message) {
        System.err.println("NIDP WARNING: " + message + ": " + e);
    }
}
