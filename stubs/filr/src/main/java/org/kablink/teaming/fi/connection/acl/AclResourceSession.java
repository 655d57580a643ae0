/*
 * Stand-in for Filr's AclResourceSession (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection.acl;

import org.kablink.teaming.fi.connection.ResourceSession;

public class AclResourceSession extends ResourceSession {
    public AclResourceSession(String description) {
        super(description);
    }
}
