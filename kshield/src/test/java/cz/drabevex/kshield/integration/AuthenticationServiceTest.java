/*
 * Tests SimpleAuthenticationServiceImpl against a local StandInServer, plus the Demo and
 * DefaultAuthenticationServiceImpl over MockHttpClient. Hooks registered once for the class write
 * into one static list, so a test can check which KShieldContext hooks a call runs and in what
 * order. The list is cleared just before the step being checked, so entries left by init() or by
 * earlier tests don't count. A test that leaves a KShield session open closes it, so that the next
 * test starts without one.
 */
package cz.drabevex.kshield.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.example.Demo;
import cz.drabevex.kshield.example.MockHttpClient;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

public class AuthenticationServiceTest {

    private static final List<String> hooks = new ArrayList<String>();

    @BeforeClass
    public static void registerHooks() {
        // Each hook only appends its name, so the order can be compared as a string such as
        // "[init, start]".
        KShieldContext.addInitHook(() -> hooks.add("init"));
        KShieldContext.addStartHook(() -> hooks.add("start"));
        KShieldContext.addCloseHook(() -> hooks.add("close"));
    }

    @Test
    public void looksUpUserOverHttpsWithTrustStoreInsideSession() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("tls").toFile();
        File keyStore = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "kshield", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        File trustStore = new File(dir, "trust.jks");
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            server.load(in, "changeit".toCharArray());
        }
        // Loading with a null stream creates an empty JKS store. It gets the server's certificate
        // under the same alias and nothing else, and the service is pointed at it below.
        KeyStore trust = KeyStore.getInstance("JKS");
        trust.load(null, null);
        trust.setCertificateEntry("kshield", server.getCertificate("kshield"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }

        // The four-argument form gives the server the PKCS12 key store and its password.
        try (StandInServer open = new StandInServer(StandInServer.TABLE, "k1", keyStore.getPath(), "changeit")) {
            SimpleAuthenticationServiceImpl service = new SimpleAuthenticationServiceImpl(open.url);
            service.setApiKey("k1");
            service.setUsernameAttribute("cn");
            service.setTrustStorePath(trustStore.getPath());
            // Only users with a hardware token pass. The lookup below returning jnovak shows that
            // the server reports a token for that address.
            service.setUserInfoValidator(UserInfo::isHwTokenPresent);
            service.init();
            service.checkService();

            // Cleared after init(), so only the hooks run by the lookup are compared: a lookup
            // that passes runs init then start and leaves the session open.
            hooks.clear();
            UserInfo user = service.createUserInfo("192.168.100.42");
            assertEquals("jnovak", user.getUsername());
            assertTrue(KShieldContext.isKShieldSession());
            assertEquals("[init, start]", hooks.toString());
            KShieldContext.closeKShieldSession();

            // After destroy() the service throws IllegalStateException instead of returning null.
            service.destroy();
            try {
                service.createUserInfo("192.168.100.42");
                fail("usable after destroy");
            } catch (IllegalStateException expected) {
            }
        }
    }

    @Test
    public void refusedValidatorClosesSession() throws Exception {
        try (StandInServer open = new StandInServer(StandInServer.TABLE, null)) {
            SimpleAuthenticationServiceImpl service = new SimpleAuthenticationServiceImpl(open.url);
            service.setUserInfoValidator(info -> false);
            service.init();
            // A session is opened first, so the test can see the refusal close it: init then
            // close, with no start.
            KShieldContext.startKShieldSession();
            hooks.clear();

            assertNull(service.createUserInfo("192.168.100.42"));
            assertFalse(KShieldContext.isKShieldSession());
            assertEquals("[init, close]", hooks.toString());
            service.destroy();
        }
    }

    @Test
    public void checkServiceFailsOnDeadServer() throws Exception {
        SimpleAuthenticationServiceImpl service = new SimpleAuthenticationServiceImpl(
                "http://127.0.0.1:" + StandInServer.deadPort());
        // The server is never reached. checkService reports this with KShieldClientException,
        // while createUserInfo below swallows the error and returns null.
        service.init();
        try {
            service.checkService();
            fail("dead server passed the check");
        } catch (KShieldClientException expected) {
        }
        assertNull("lookup errors give no user", service.createUserInfo("192.168.100.42"));
        service.destroy();
    }

    @Test
    public void sendsClientMessageThroughService() throws Exception {
        // The test can only see what sendClientMessage did through its printed output. System.out
        // is put back in finally, even if the server or the send throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (StandInServer open = new StandInServer(StandInServer.TABLE, "k2")) {
            SimpleAuthenticationServiceImpl service = new SimpleAuthenticationServiceImpl(open.url);
            service.setApiKey("k2");
            service.init();
            System.setOut(new PrintStream(buf, true));
            service.sendClientMessage("helpdesk", "192.168.100.42", "restart please");
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("client message from helpdesk to 192.168.100.42: restart please"));
    }

    @Test
    public void demoRunsWithoutServer() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // The whole output is compared, so Demo prints nothing but this text, with no line
            // end.
            Demo.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // its JSON has no authType, so nobody is accepted
        assertEquals("No user authenticated at: 172.22.14.2", buf.toString());

        // The lookup answer comes from the JSON given to MockHttpClient. With authType "M" the
        // user is accepted, and its user ID is the fdn. The session that this opens is closed at
        // the end.
        DefaultAuthenticationServiceImpl service = new DefaultAuthenticationServiceImpl("http://127.0.0.1:1");
        service.setHttpClient(new MockHttpClient("{\"ipAddress\":\"10.1.1.1\",\"fdn\":\"cn=u,o=org\",\"authType\":\"M\"}"));
        service.afterPropertiesSet();
        assertEquals("cn=u,o=org", service.createUserInfo("10.1.1.1").getUserID());
        KShieldContext.closeKShieldSession();
    }
}
