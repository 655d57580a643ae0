/*
 * Stand-in for Retain's UIDTypes (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.model.enumerator;

public enum UIDTypes {
    primary, secondary
}
