/*
 * Stand-in for Retain's Service (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.utils;

public class Service {
    public static boolean hasLength(String text) {
        return text != null && !text.isEmpty();
    }
}
