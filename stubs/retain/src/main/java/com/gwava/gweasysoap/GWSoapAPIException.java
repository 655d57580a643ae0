/*
 * Stand-in for Retain's GWSoapAPIException (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.gweasysoap;

public class GWSoapAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public GWSoapAPIException(String message) {
        super(message);
    }
}
