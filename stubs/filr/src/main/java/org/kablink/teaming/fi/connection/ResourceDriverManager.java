/*
 * Stand-in for Filr's ResourceDriverManager (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.fi.connection;

import org.kablink.teaming.domain.DefinableEntity;

public interface ResourceDriverManager {
    enum FileOperation {
        READ_FILE, WRITE_FILE
    }

    ResourceSession getSession(ResourceDriver driver, FileOperation fo, DefinableEntity[] entitiesToCheckPermissionOn);
}
