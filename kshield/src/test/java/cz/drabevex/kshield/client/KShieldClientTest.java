/*
 * Tests KShieldClient against a keyed KShield server that each test starts on a loopback port with
 * the shared session table. MockHttpClient is used instead when a test needs a reply that no
 * server would send. The cases cover the attributes and response level of a lookup, and null for
 * an address with nobody signed in or with a disallowed authentication type. They also cover the
 * API key checks, a reply for the wrong address, escape decoding, the static lookups with the
 * demo, closing the connection, and client messages. Tests that change System.out or a system
 * property restore them in finally blocks, because both are shared by the whole JVM.
 */
package cz.drabevex.kshield.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.example.KShieldClientDemo;
import cz.drabevex.kshield.example.MockHttpClient;

public class KShieldClientTest {

    private static final String KEY = "0123abcd";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Every test gets a keyed server; the tests that need no key start their own.
        server = new StandInServer(StandInServer.TABLE, KEY);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void looksUpUserWithKeyAttributesAndLevel() throws Exception {
        // The attribute names are given in other letter cases than the table uses and are later
        // read as mail, so names match without regard to case.
        KShieldClient client = new KShieldClient(server.url, KEY, null, "cn", "MAIL");
        client.setResponseLevel(ResponseLevel.EXTENDED);

        UserInfo user = client.getUserByIP("192.168.100.42", "CN");

        assertEquals("jnovak", user.getUsername());
        assertEquals("cn=jnovak,o=org", user.getUserID());
        assertEquals(UserInfo.AuthType.EDIRECTORY, user.getAuthType());
        assertEquals("jan@example.org", user.getAttributeValue("mail"));
        assertEquals("0a1b", user.getGUID());
        assertEquals("PASSWORD", user.getAuthMethod());
        // At EXTENDED level the table's client host name comes back as the station key of the
        // client info.
        assertEquals("ws-jnovak", user.getClientInfo().getStationKey());
        assertTrue(user.isHwTokenPresent());

        // At BASIC level the authentication method is left out, while the hardware token flag is
        // still sent.
        client.setResponseLevel(ResponseLevel.BASIC);
        UserInfo basic = client.getUserByIP("192.168.100.42");
        assertNull(basic.getAuthMethod());
        assertTrue(basic.isHwTokenPresent());
        // A client built without attribute names gets no mail attribute, although the table has
        // one.
        assertNull("attributes not asked for are not sent", new KShieldClient(server.url, KEY, null)
                .getUserByIP("192.168.100.42").getAttributeValue("mail"));
    }

    @Test
    public void nobodyLoggedInGivesNull() throws Exception {
        // Both the address mapped to null and an address missing from the table give null, not an
        // exception.
        assertNull(new KShieldClient(server.url, KEY, null).getUserByIP("192.168.100.43"));
        assertNull(new KShieldClient(server.url, KEY, null).getUserByIP("10.9.9.9"));
    }

    @Test
    public void disallowedAuthTypeGivesNullUnlessAllowed() throws Exception {
        KShieldClient client = new KShieldClient(server.url, KEY, null);
        // This user's authType is U, which the default allowed types refuse, so the lookup gives
        // null.
        assertNull(client.getUserByIP("192.168.100.44"));

        // Once only UID is allowed the same lookup succeeds and the E user is refused in turn, so
        // the set replaces the defaults rather than adding to them.
        client.setAllowedAuthTypes(EnumSet.of(UserInfo.AuthType.UID));
        assertEquals("uid", client.getUserByIP("192.168.100.44").getUsername());
        assertNull(client.getUserByIP("192.168.100.42"));
    }

    @Test
    public void wrongOrMissingKeyIsRefused() throws Exception {
        // A wrong key and no key both raise KShieldInvalidApiKeyException rather than giving a
        // null result.
        for (String key : new String[] {"wrong", null}) {
            try {
                new KShieldClient(server.url, key, null).getUserByIP("192.168.100.42");
                fail("key " + key + " accepted");
            } catch (KShieldInvalidApiKeyException expected) {
            }
        }
        // A key written with a key= prefix is accepted just as the bare key is.
        assertEquals("jnovak", new KShieldClient(server.url, "key=" + KEY, null)
                .getUserByIP("192.168.100.42").getUsername());
    }

    @Test(expected = KShieldInvalidRemoteIpException.class)
    public void replyForAnotherAddressIsRefused() throws Exception {
        // The reply names another address than the one asked for, so the client must refuse it;
        // the URL is never contacted, because the mock answers every request.
        MockHttpClient http = new MockHttpClient(
                "{\"ipAddress\":\"10.0.0.1\",\"fdn\":\"cn=x,o=org\",\"screenName\":\"x\",\"authType\":\"A\"}");
        new KShieldClient("http://127.0.0.1:1", http).getUserByIP("10.0.0.2");
    }

    @Test
    public void escapesInTheReplyAreDecoded() throws Exception {
        MockHttpClient http = new MockHttpClient("{\"ipAddress\":\"10.0.0.1\",\"fdn\":\"cn=Nov\\u00e1k,o=org\","
                + "\"screenName\":\"novak\",\"authType\":\"A\",\"attributes\":{\"postalAddress\":[\"Main St 1\\nPrague\"]}}");
        UserInfo user = new KShieldClient("http://127.0.0.1:1", http, "postalAddress").getUserByIP("10.0.0.1");
        assertEquals("cn=Nov\u00e1k,o=org", user.getUserID());
        assertEquals("Main St 1\nPrague", user.getAttributeValue("postalAddress"));
    }

    @Test
    public void staticLookupsAndDemo() throws Exception {
        // The static lookups send no key, so they are run against a server without one.
        try (StandInServer open = new StandInServer(StandInServer.TABLE, null)) {
            assertEquals("jnovak", KShieldClient.getUsernameByIP(open.url, "192.168.100.42"));
            assertEquals("cn=jnovak,o=org", KShieldClient.getUserByIP(open.url, "192.168.100.42", null).getUserID());
            assertNull(KShieldClient.getUsernameByIP(open.url, "192.168.100.43"));
            // Against the keyed server the key check fails, and the static lookup turns that error
            // into null.
            assertNull("an error gives null", KShieldClient.getUsernameByIP(server.url, "192.168.100.42"));

            // The demo reads its URL from the kshield.url property and prints to System.out.
            assertTrue(runDemo(open.url).endsWith("authenticated user: jnovak"));
        }
        // With an empty table the demo reports that nobody is signed in at the address it asks
        // for.
        try (StandInServer open = new StandInServer("{}", null)) {
            assertTrue(runDemo(open.url).endsWith("No user authenticated at: 192.168.100.42"));
        }
    }

    @Test
    public void staticLookupClosesItsConnection() throws Exception {
        // A bare socket takes the server's place so the test can watch the connection itself; the
        // lookup runs on its own thread because accept blocks.
        try (ServerSocket listener = new ServerSocket(0)) {
            final String url = "http://127.0.0.1:" + listener.getLocalPort();
            Thread lookup = new Thread(() -> KShieldClient.getUsernameByIP(url, "192.168.100.43"));
            lookup.start();
            try (Socket connection = listener.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // The head ends at the first blank line, and a GET sends no body after it.
                while (!in.readLine().isEmpty()) {
                    // the request's head
                }
                // The reply has no user for the address, and its Content-Length lets the client
                // tell where the body ends.
                String body = "{\"ipAddress\":\"192.168.100.43\"}";
                connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\n\r\n" + body).getBytes("UTF-8"));
                // Once the lookup thread ends, read returns -1 only if the client has closed its
                // side; the timeout turns a connection left open into a failure instead of a hang.
                lookup.join(5000);
                connection.setSoTimeout(5000);
                assertEquals("the connection is closed after the lookup", -1, in.read());
            }
        }
    }

    /**
     * Swaps System.out and sets kshield.url, both JVM-wide, and restores them in finally even when
     * the demo throws.
     */
    private static String runDemo(String url) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        System.setProperty("kshield.url", url);
        try {
            KShieldClientDemo.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("kshield.url");
        }
        return buf.toString();
    }

    @Test
    public void sendsClientMessage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // The server prints each message it receives; the quotes check that the text survives
            // the JSON encoding, and the key= form is accepted here too.
            new KShieldClient(server.url, KEY, null).sendClientMessage("admin", "jnovak", "say \"hi\"");
            new KShieldClient(server.url, "key=" + KEY, null).sendClientMessage("admin", "pkral", "hi");
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().contains("client message from admin to jnovak: say \"hi\""));
        assertTrue(buf.toString(), buf.toString().contains("client message from admin to pkral: hi"));
        try {
            // A wrong key fails a message just as it fails a lookup.
            new KShieldClient(server.url, "wrong", null).sendClientMessage("admin", "jnovak", "hi");
            fail();
        } catch (KShieldInvalidApiKeyException expected) {
        }
    }
}
