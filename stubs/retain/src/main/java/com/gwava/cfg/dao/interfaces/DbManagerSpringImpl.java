/*
 * Stand-in for Retain's DbManagerSpringImpl (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.dao.interfaces;

import com.gwava.cfg.dao.hibernate.UserDaoImpl;
import com.gwava.cfg.dao.hibernate.UserPropertyDaoImpl;

public class DbManagerSpringImpl {
    private static final DbManagerSpringImpl instance = new DbManagerSpringImpl();
    private final UserDaoImpl userDao = new UserDaoImpl();
    private final UserPropertyDaoImpl userPropertyDao = new UserPropertyDaoImpl();

    public static DbManagerSpringImpl getInstance() {
        return instance;
    }

    public UserDaoImpl getUserDao() {
        return userDao;
    }

    public UserPropertyDaoImpl getUserPropertyDao() {
        return userPropertyDao;
    }
}
