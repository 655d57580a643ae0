/*
 * Stand-in for Filr's AclItemPrincipalMappingException (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection.acl;

public class AclItemPrincipalMappingException extends Exception {
    private static final long serialVersionUID = 1L;

    public AclItemPrincipalMappingException(String message) {
        super(message);
    }
}
