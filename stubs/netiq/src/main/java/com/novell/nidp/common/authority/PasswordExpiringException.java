/*
 * Stand-in for NetIQ Access Manager's PasswordExpiringException (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.common.authority;

public class PasswordExpiringException extends Exception {
    private static final long serialVersionUID = 1L;
}
