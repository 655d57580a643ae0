package cz.drabevex.kshield;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.mock.web.MockHttpServletRequest;

import stubs.kshield.server.KShieldServer;

/** The KShield server stand-in on a free loopback port, with a session table given as JSON. */
public class StandInServer implements AutoCloseable {

    /** The table the tests share: a user at .42, nobody at .43, a UID-authenticated user at .44 */
    public static final String TABLE = ("{'192.168.100.42': {'fdn': 'cn=jnovak,o=org', 'screenName': 'jnovak',"
            + " 'authType': 'E', 'connectorID': 'edir1', 'authMethod': 'PASSWORD', 'hwTokenPresent': true,"
            + " 'clientHostname': 'ws-jnovak', 'attributes': {'CN': ['jnovak'], 'Mail': ['jan@example.org'],"
            + " 'X-GUID': ['0a1b']}}, '192.168.100.43': null,"
            + " '192.168.100.44': {'fdn': 'cn=uid,o=org', 'screenName': 'uid', 'authType': 'U'}}")
            .replace('\'', '"');

    private final KShieldServer server;
    public final String url;

    public StandInServer(String table, String key) throws Exception {
        this(table, key, null, null);
    }

    public StandInServer(String table, String key, String keyStore, String storePass) throws Exception {
        // The server reads the table from a path, so it is written to a temp file that is deleted
        // when the JVM exits.
        File file = File.createTempFile("sessions", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), table.getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the server pick a free port; getPort reports the one bound.
        server = new KShieldServer(0, file.getPath(), key, keyStore, storePass);
        // The scheme follows whether a key store was given.
        url = (keyStore != null ? "https" : "http") + "://127.0.0.1:" + server.getPort();
    }

    @Override
    public void close() {
        server.stop();
    }

    /** A request from the given address */
    public static MockHttpServletRequest request(String remoteAddr) {
        // Other request fields keep the mock's defaults.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app");
        request.setRemoteAddr(remoteAddr);
        return request;
    }

    /** A port nothing listens on */
    public static int deadPort() throws IOException {
        // The socket is closed on return. The port is free afterwards, though another process may
        // take it before use.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
