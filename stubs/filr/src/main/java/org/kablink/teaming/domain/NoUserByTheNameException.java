/*
 * Stand-in for Filr's NoUserByTheNameException (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

public class NoUserByTheNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoUserByTheNameException(String name) {
        super("No user by the name " + name);
    }
}
