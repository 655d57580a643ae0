/*
 * Stand-in for Retain's RetainConfigDataAccessException (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.dao;

public class RetainConfigDataAccessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RetainConfigDataAccessException(String message) {
        super(message);
    }
}
