/*
 * Stand-in for NetIQ Access Manager's PasswordExpiredException (the identity server can't be had): a plain
 * replacement with only the members the KShield authentication classes and the runner use.
 */
package com.novell.nidp.common.authority;

public class PasswordExpiredException extends Exception {
    private static final long serialVersionUID = 1L;
}
