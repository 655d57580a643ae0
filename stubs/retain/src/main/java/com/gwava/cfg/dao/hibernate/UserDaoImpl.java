/*
 * Stand-in for Retain's UserDaoImpl (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.dao.hibernate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.gwava.cfg.model.User;

/** Retain's user table, by mailbox */
public class UserDaoImpl {
    private final Map<String, User> users = new ConcurrentHashMap<String, User>();

    public User getByNaturalId(String userId) {
        return users.get(userId);
    }

    public void save(User user) {
        users.put(user.getUserId(), user);
    }
}
