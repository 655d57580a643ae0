/*
 * Stand-in for Retain's GroupWiseProxy (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate.gw;

import java.util.Vector;

import javax.servlet.http.HttpSession;

import com.gwava.authenticate.ProxyObject;
import com.gwava.gweasysoap.GWSoapClient;

/** The mailboxes the logged-in user may open as a proxy */
public class GroupWiseProxy {
    private final GWSoapClient.EasySoap easySoap;

    public GroupWiseProxy(HttpSession session, GWSoapClient.EasySoap easySoap) {
        this.easySoap = easySoap;
    }

    public Vector<ProxyObject> generateProxyList() {
        Vector<ProxyObject> list = new Vector<ProxyObject>();
        for (String mailbox : easySoap.proxyAccess()) {
            list.add(new ProxyObject(mailbox));
        }
        return list;
    }
}
