/*
 * Stand-in for Filr's ResourceSession (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection;

/** A session on a net folder, saying how it was opened */
public class ResourceSession {
    private final String description;

    public ResourceSession(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
