/*
 * Stand-in for Filr's UserAccountNotActiveException (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.security.authentication;

public class UserAccountNotActiveException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
