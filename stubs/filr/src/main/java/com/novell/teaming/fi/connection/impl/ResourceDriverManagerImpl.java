/*
 * Stand-in for Filr's ResourceDriverManagerImpl (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package com.novell.teaming.fi.connection.impl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.domain.DefinableEntity;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.fi.FIException;
import org.kablink.teaming.fi.connection.ResourceDriver;
import org.kablink.teaming.fi.connection.ResourceDriverManager;
import org.kablink.teaming.fi.connection.ResourceSession;
import org.kablink.teaming.fi.connection.acl.AclItemPrincipalMappingException;
import org.kablink.teaming.fi.connection.acl.AclResourceDriver;
import org.kablink.teaming.fi.connection.acl.AclResourceSession;

/** Opens net folder sessions as the request's user */
public class ResourceDriverManagerImpl implements ResourceDriverManager {
    protected final Log logger = LogFactory.getLog(getClass());

    public AclResourceSession openSessionUserMode(AclResourceDriver driver) throws AclItemPrincipalMappingException {
        User user = RequestContextHolder.getRequestContext() != null
                ? RequestContextHolder.getRequestContext().getUser() : null;
        if (user == null) {
            throw new AclItemPrincipalMappingException("No user to open " + driver.getName() + " for");
        }
        return driver.openSessionUserMode(user.getName());
    }

    @Override
    public ResourceSession getSession(ResourceDriver driver, FileOperation fo, DefinableEntity[] entitiesToCheckPermissionOn) {
        if (driver == null) {
            throw new FIException("No resource driver");
        }
        if (driver instanceof AclResourceDriver) {
            try {
                return openSessionUserMode((AclResourceDriver) driver);
            } catch (AclItemPrincipalMappingException e) {
                throw new FIException(e.getMessage());
            }
        }
        return new ResourceSession("session on " + driver.getName());
    }
}
