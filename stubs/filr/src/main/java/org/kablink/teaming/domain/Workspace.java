/*
 * Stand-in for Filr's Workspace (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.domain;

public class Workspace {
    private final Long zoneId;

    public Workspace(Long zoneId) {
        this.zoneId = zoneId;
    }

    public Long getZoneId() {
        return zoneId;
    }
}
