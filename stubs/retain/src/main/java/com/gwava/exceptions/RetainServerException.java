/*
 * Stand-in for Retain's RetainServerException (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.exceptions;

public class RetainServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetainServerException(String message) {
        super(message);
    }
}
