/*
 * Stand-in for Retain's InteractiveSessionHolder (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate.holders;

import javax.servlet.http.HttpServletRequest;

/** The HTTP request a login runs in */
public class InteractiveSessionHolder implements AuthenticationSessionHolder {
    private final HttpServletRequest request;

    public InteractiveSessionHolder(HttpServletRequest request) {
        this.request = request;
    }
}
