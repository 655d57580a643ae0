/*
 * Stand-in for Retain's GWSoapClient (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.gweasysoap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trusted-application login to a GroupWise mailbox. GroupWise here is in memory: the trusted
 * application's key and the mailboxes (UUID, display name, proxy access).
 */
public class GWSoapClient {
    private static final Map<String, String[]> mailboxes = new HashMap<String, String[]>();
    private static final Map<String, List<String>> proxies = new HashMap<String, List<String>>();
    private static String trustedAppKey;

    private final EasySoap easySoap;
    private final String[] mailbox;
    private boolean loggedIn;

    /** Sets the key GroupWise knows the trusted application by */
    public static void setTrustedApplicationKey(String key) {
        trustedAppKey = key;
    }

    public static void addMailbox(String mailbox, String uuid, String displayName, String... proxyAccess) {
        mailboxes.put(mailbox.toLowerCase(), new String[] {uuid, displayName});
        List<String> list = new ArrayList<String>();
        for (String proxy : proxyAccess) {
            list.add(proxy);
        }
        proxies.put(mailbox.toLowerCase(), list);
    }

    public GWSoapClient(GWSoapConnection connection) throws GWSoapAPIException {
        if (trustedAppKey == null || !trustedAppKey.equals(connection.taKey)) {
            throw new GWSoapAPIException("Trusted application " + connection.taName + " refused");
        }
        mailbox = mailboxes.get(connection.mailbox.toLowerCase());
        if (mailbox == null) {
            throw new GWSoapAPIException("No mailbox " + connection.mailbox);
        }
        easySoap = new EasySoap(proxies.get(connection.mailbox.toLowerCase()));
        loggedIn = true;
    }

    public EasySoap getEasySoap() {
        return easySoap;
    }

    public String getConnectedUuid() {
        return mailbox[0];
    }

    public String getConnectedUserName() {
        return mailbox[1];
    }

    public void logout() throws GWSoapAPIException {
        if (!loggedIn) {
            throw new GWSoapAPIException("Not logged in");
        }
        loggedIn = false;
    }

    /** The SOAP session of the login */
    public static class EasySoap {
        private final List<String> proxyAccess;

        EasySoap(List<String> proxyAccess) {
            this.proxyAccess = proxyAccess;
        }

        public List<String> proxyAccess() {
            return proxyAccess;
        }
    }
}
