/*
 * Stand-in for Retain's Authenticator (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate;

import com.gwava.cfg.dao.interfaces.DbManagerSpringImpl;
import com.gwava.cfg.model.User;

public class Authenticator {
    public enum Methods {
        ldap, gw
    }

    public enum UserExists {
        YES, NO, EXPIRED
    }

    /** The post office SOAP address (host, port) that serves the mailbox */
    public static String[] getSoapParams(String mailbox) {
        return new String[] {"127.0.0.1", "7191"};
    }

    public static UserExists userDefinedInUserTable(String mailbox) {
        User user = DbManagerSpringImpl.getInstance().getUserDao().getByNaturalId(mailbox);
        if (user == null) {
            return UserExists.NO;
        }
        if (user.getCanExpire() != 0 && user.getExpireTime() < System.currentTimeMillis()) {
            return UserExists.EXPIRED;
        }
        return UserExists.YES;
    }
}
