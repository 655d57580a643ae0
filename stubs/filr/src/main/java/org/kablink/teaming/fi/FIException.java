/*
 * Stand-in for Filr's FIException (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi;

public class FIException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FIException(String message) {
        super(message);
    }
}
