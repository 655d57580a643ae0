/*
 * The LDAP directory for the Retain stand-in (Retain can't be had): a real in-memory LDAP server
 * (UnboundID) on loopback holding the users' GroupWise entries, and Retain's configuration set to
 * use it.
 */
package stubs.retain;

import com.gwava.authenticate.ldap.LDAPParams;
import com.gwava.cfg.AppController;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

public class RetainDirectory implements AutoCloseable {
    public static final String ADMIN_DN = "cn=admin,o=drabevex";
    public static final String ADMIN_PASSWORD = "admin-secret";

    private final InMemoryDirectoryServer server;

    /** Starts the directory with o=drabevex and ou=users in it */
    public RetainDirectory() throws LDAPException {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=drabevex");
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        // GroupWise attributes are not in the standard schema
        config.setSchema(null);
        server = new InMemoryDirectoryServer(config);
        server.add(new Entry("o=drabevex", new com.unboundid.ldap.sdk.Attribute("objectClass", "organization")));
        server.add(new Entry("ou=users,o=drabevex", new com.unboundid.ldap.sdk.Attribute("objectClass", "organizationalUnit")));
        server.startListening();
    }

    /** Adds a user's entry: GUID as bytes when given, nGWObjectID (the mailbox) when given */
    public void addUser(String dn, byte[] guid, String mailbox, String mail) throws LDAPException {
        Entry entry = new Entry(dn);
        entry.addAttribute("objectClass", "inetOrgPerson");
        entry.addAttribute("mail", mail);
        entry.addAttribute("givenName", dn.substring(dn.indexOf('=') + 1, dn.indexOf(',')));
        entry.addAttribute("nGWPostOffice", "po1");
        if (guid != null) {
            entry.addAttribute("GUID", guid);
        }
        if (mailbox != null) {
            entry.addAttribute("nGWObjectID", mailbox);
        }
        server.add(entry);
    }

    /** Points Retain's LDAP settings at this directory */
    public void configureRetain(boolean enabled) {
        AppController.getInstance().setLDAPParams(new LDAPParams(enabled, "127.0.0.1", server.getListenPort(), false,
                ADMIN_DN, ADMIN_PASSWORD));
    }

    @Override
    public void close() {
        server.shutDown(true);
    }
}
