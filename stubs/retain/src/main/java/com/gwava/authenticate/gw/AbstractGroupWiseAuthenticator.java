/*
 * Stand-in for Retain's AbstractGroupWiseAuthenticator (Retain and its GroupWise SOAP server can't be had): plain
 * in-memory state with only the members the KShield plug-in and the runner use.
 */
package com.gwava.authenticate.gw;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.authenticate.AuthenticationMethod;
import com.gwava.authenticate.AuthenticationParams;
import com.gwava.authenticate.AuthenticationResult;
import com.gwava.authenticate.holders.AuthenticationSessionHolder;
import com.gwava.cfg.AppController;
import com.gwava.exceptions.RetainServerException;

/** GroupWise login base: the trusted application settings and Retain's address book */
public abstract class AbstractGroupWiseAuthenticator {
    /** Retain's address book: GroupWise UUID to Retain's internal UUID */
    private static final Map<String, String> addressBook = new HashMap<String, String>();

    protected final GWSoapServer soap = AppController.getInstance().getGWSoapServer();

    public AbstractGroupWiseAuthenticator(AuthenticationSessionHolder sessionHolder) {
    }

    public abstract AuthenticationResult authenticate(AuthenticationParams params);

    public abstract boolean hasCapability(AuthenticationMethod.AuthenticatorCapability capability);

    public boolean isProxyEnabled() {
        return AppController.getInstance().isProxyEnabled();
    }

    /** Returns the internal UUID of the mailbox's address book entry, created when missing; "" without a UUID */
    protected String createEntryIfNotInAddressBook(String applicationUUID, String mailbox, String name)
            throws RetainServerException {
        if (applicationUUID == null || applicationUUID.isEmpty()) {
            return "";
        }
        synchronized (addressBook) {
            if (!addressBook.containsKey(applicationUUID)) {
                addressBook.put(applicationUUID, UUID.randomUUID().toString());
            }
            return addressBook.get(applicationUUID);
        }
    }
}
