/*
 * Stand-in for Retain's UserPropertyDaoImpl (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.cfg.dao.hibernate;

import java.util.ArrayList;
import java.util.List;

import com.gwava.cfg.model.UserProperty;

public class UserPropertyDaoImpl {
    private final List<UserProperty> properties = new ArrayList<UserProperty>();

    public void save(UserProperty property) {
        properties.add(property);
    }
}
