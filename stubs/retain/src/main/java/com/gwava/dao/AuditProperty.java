/*
 * Stand-in for Retain's AuditProperty (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.dao;

public class AuditProperty {
    private final String name;
    private final String value;

    public AuditProperty(String name, String value, int type, int flags) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
