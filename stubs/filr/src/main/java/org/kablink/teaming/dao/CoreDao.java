/*
 * Stand-in for Filr's CoreDao (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.dao;

import java.util.HashMap;
import java.util.Map;

import org.kablink.teaming.domain.NoWorkspaceByTheNameException;
import org.kablink.teaming.domain.Workspace;

/** Zones' top workspaces and stored objects by id */
public class CoreDao {
    private final Map<String, Workspace> topWorkspaces = new HashMap<String, Workspace>();
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public void addZone(String zoneName, Long zoneId) {
        topWorkspaces.put(zoneName, new Workspace(zoneId));
    }

    public void save(String id, Object object) {
        objects.put(id, object);
    }

    public Workspace findTopWorkspace(String zoneName) {
        Workspace workspace = topWorkspaces.get(zoneName);
        if (workspace == null) {
            throw new NoWorkspaceByTheNameException(zoneName);
        }
        return workspace;
    }

    public Object load(Class<?> clazz, String id) {
        return clazz.cast(objects.get(id));
    }
}
