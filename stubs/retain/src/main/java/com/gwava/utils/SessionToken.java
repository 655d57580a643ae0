/*
 * Stand-in for Retain's SessionToken (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.utils;

import javax.servlet.http.HttpSession;

import com.gwava.authenticate.AuthenticationResult;

/** Retain's tokens in the HTTP session */
public class SessionToken {
    public static void initTokens(HttpSession session, String mailbox, AuthenticationResult result) {
        session.setAttribute("retain.mailbox", mailbox);
        session.setAttribute("retain.authResult", result);
    }

    public static void setLoggedIn(HttpSession session, String mailbox) {
        session.setAttribute("retain.loggedIn", mailbox);
    }

    public static void putSessionAttribute(HttpSession session, String name, String value) {
        session.setAttribute(name, value);
    }
}
