/*
 * Stand-in for Filr's NoWorkspaceByTheNameException (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

public class NoWorkspaceByTheNameException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoWorkspaceByTheNameException(String name) {
        super("No workspace by the name " + name);
    }
}
