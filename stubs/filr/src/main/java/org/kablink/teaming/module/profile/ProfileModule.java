/*
 * Stand-in for Filr's ProfileModule (Filr can't be had): a plain in-memory replacement with
 * only the members the KShield plug-in and its runner use.
 */
package org.kablink.teaming.module.profile;

import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.dao.ProfileDao;
import org.kablink.teaming.domain.NoUserByTheNameException;
import org.kablink.teaming.domain.User;

public class ProfileModule {
    private final ProfileDao profileDao;

    public ProfileModule(ProfileDao profileDao) {
        this.profileDao = profileDao;
    }

    /** Looks in the zone of the request context */
    public User findUserByLdapGuid(String ldapGuid) {
        User user = profileDao.findUserByLdapGuid(ldapGuid, RequestContextHolder.getRequestContext().getZoneName());
        if (user == null) {
            throw new NoUserByTheNameException(ldapGuid);
        }
        return user;
    }
}
