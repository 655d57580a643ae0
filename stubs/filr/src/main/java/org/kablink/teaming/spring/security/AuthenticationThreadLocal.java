/*
 * Stand-in for Filr's AuthenticationThreadLocal (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.spring.security;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationThreadLocal {
    private static final ThreadLocal<Map<String, Object>> values = new ThreadLocal<Map<String, Object>>();

    public static void init() {
        values.set(new HashMap<String, Object>());
    }

    public static Object get(String name) {
        Map<String, Object> map = values.get();
        return map != null ? map.get(name) : null;
    }

    public static void clear() {
        values.remove();
    }
}
