/*
 * Stand-in for Filr's SessionUtil (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.util;

/** The persistence session of the thread */
public class SessionUtil {
    private static final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>();

    public static boolean sessionActive() {
        return Boolean.TRUE.equals(active.get());
    }

    public static void sessionStartup() {
        active.set(Boolean.TRUE);
    }

    public static void sessionStop() {
        active.remove();
    }
}
