/*
 * Stand-in for Filr's ZoneModule (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.module.zone;

import java.util.HashMap;
import java.util.Map;

/** Zones by virtual host; any other host name belongs to the default zone */
public class ZoneModule {
    private final String defaultZone;
    private final Map<String, String> virtualHosts = new HashMap<String, String>();

    public ZoneModule(String defaultZone) {
        this.defaultZone = defaultZone;
    }

    public void addVirtualHost(String virtualHost, String zoneName) {
        virtualHosts.put(virtualHost, zoneName);
    }

    public String getZoneNameByVirtualHost(String virtualHost) {
        String zone = virtualHosts.get(virtualHost);
        return zone != null ? zone : defaultZone;
    }
}
