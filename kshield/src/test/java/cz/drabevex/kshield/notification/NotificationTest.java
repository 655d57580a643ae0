/*
 * Tests KShieldAuthManagerImpl in three ways: through a JSR 356 endpoint in embedded Tomcat with
 * real WebSocket clients, through a Jetty endpoint driven by proxy sessions, and by calling poll
 * directly. @Before gives each test a fresh StandInServer, a service built on it and a manager
 * that looks users up through that service. The manager answers each POLL message and later pushes
 * LOGIN, LOGOUT or OFF to open sessions when removeAuth or resetAuth changes what is known for an
 * address. The login and logout handlers write to events, and the Jetty proxy remote writes to
 * sent.
 */
package cz.drabevex.kshield.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.ServerEndpoint;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cz.drabevex.kshield.StandInServer;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;

public class NotificationTest {

    private StandInServer server;
    private SimpleAuthenticationServiceImpl service;
    private KShieldAuthManagerImpl manager;
    /**
     * Holds entries such as "login cn=jnovak,o=org", one for each time a handler is called.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Each text sent through the Jetty proxy remote, in order.
     */
    private final List<String> sent = new ArrayList<String>();

    @Before
    public void start() throws Exception {
        server = new StandInServer(StandInServer.TABLE, null);
        service = new SimpleAuthenticationServiceImpl(server.url);
        service.init();
        manager = new KShieldAuthManagerImpl(service);
        manager.registerOnLoginHandler(user -> events.add("login " + user.getUserID()));
        manager.registerOnLogoutHandler(user -> events.add("logout " + user.getUserID()));
    }

    @After
    public void stop() {
        // The service is destroyed before the server it talks to is closed.
        service.destroy();
        server.close();
    }

    /** A session of the given type whose remote endpoint records what is sent */
    @SuppressWarnings("unchecked")
    private <T> T session(Class<T> type, String remoteGetter, Class<?> remoteType) {
        // Any call on this remote records its first argument as the sent text and returns null.
        Object remote = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {remoteType},
                (proxy, method, args) -> {
                    sent.add((String) args[0]);
                    return null;
                });
        // Only the named getter and isOpen answer. Every other method returns null.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals(remoteGetter) ? remote
                        : method.getName().equals("isOpen") ? Boolean.TRUE : null);
    }

    /**
     * An inner class rather than a nested static one, so that it can return this test's manager.
     */
    class JettyEndpoint extends AbstractJettyKShieldEndpoint {
        @Override
        protected KShieldAuthManager kshieldAuthManager() {
            return manager;
        }
    }

    /** The application's endpoint, as the README gives it */
    @ServerEndpoint("/kshield")
    public static class KShieldSocket extends AbstractKShieldEndpoint {
        /**
         * Static because Tomcat creates the endpoint itself and the manager cannot be passed in.
         * It is set before tomcat.start().
         */
        static KShieldAuthManager manager;

        @Override
        protected KShieldAuthManager kshieldAuthManager() {
            return manager;
        }
    }

    /** A WebSocket client that keeps what it receives */
    @ClientEndpoint
    public static class Client {
        /**
         * A blocking queue, so that poll with a timeout waits for messages that arrive on
         * container threads.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        @OnMessage
        public void onMessage(String message) {
            received.add(message);
        }
    }

    @Test
    public void endpointInTomcatAnswersEachPollOnceAndIsSignalledOnLogoutAndReset() throws Exception {
        KShieldSocket.manager = manager;
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        // Port 0 takes a free port, which is read back with getLocalPort once Tomcat has started.
        tomcat.setPort(0);
        tomcat.getConnector();
        Context context = tomcat.addContext("", null);
        // KShieldSocket is handed straight to WsSci, which registers it at /kshield; no class
        // scanning happens in this context.
        context.addServletContainerInitializer(new WsSci(), Collections.<Class<?>>singleton(KShieldSocket.class));
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        tomcat.start();
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            URI uri = URI.create("ws://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/kshield");
            Client anonymous = new Client();
            Client signedIn = new Client();
            Client nobody = new Client();
            Session anonymousSession = container.connectToServer(anonymous, uri);
            Session signedInSession = container.connectToServer(signedIn, uri);
            // Nobody is signed in at .43, so this client expects OFF. The first two clients both
            // poll .42, one without a user and one with jnovak's fdn. Both get LOGIN, yet events
            // records only one login.
            container.connectToServer(nobody, uri).getBasicRemote().sendText("POLL: 192.168.100.43 : null : null");
            anonymousSession.getBasicRemote().sendText("POLL: 192.168.100.42 : null : null");
            assertEquals("LOGIN", anonymous.received.poll(5, TimeUnit.SECONDS));
            signedInSession.getBasicRemote().sendText("POLL: 192.168.100.42 : jnovak : cn=jnovak,o=org");
            assertEquals("LOGIN", signedIn.received.poll(5, TimeUnit.SECONDS));
            assertEquals("OFF", nobody.received.poll(5, TimeUnit.SECONDS));

            // a session takes one write at a time: let the container finish writing the answers
            Thread.sleep(300);
            // Removing .42 sends OFF to the session that reported no user and LOGOUT to the one
            // that reported jnovak, and the logout handler runs once.
            manager.removeAuth("192.168.100.42");
            assertEquals("OFF", anonymous.received.poll(5, TimeUnit.SECONDS));
            assertEquals("LOGOUT", signedIn.received.poll(5, TimeUnit.SECONDS));
            assertEquals("[login cn=jnovak,o=org, logout cn=jnovak,o=org]", events.toString());
            Thread.sleep(300);
            // All three queues are empty, so no POLL was answered twice.
            assertEquals("each POLL answered once", "[][][]", "" + anonymous.received + signedIn.received + nobody.received);

            // the user is still logged in at .42: a reset finds the user again and signals every address
            manager.resetAuth("192.168.100.42");
            manager.resetAuth(null);
            // resetAuth(null) also signals .43, where nobody is signed in.
            assertEquals("OFF", nobody.received.poll(5, TimeUnit.SECONDS));
            Thread.sleep(300);
            // TreeSets drop duplicates and order, so this checks which kinds of message each
            // client got, not how many.
            assertEquals("[LOGIN][LOGIN][OFF]", "" + new TreeSet<String>(anonymous.received)
                    + new TreeSet<String>(signedIn.received) + new TreeSet<String>(nobody.received));
            assertTrue(anonymousSession.isOpen() && signedInSession.isOpen());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    public void jettyEndpointAnswersThroughItsRemote() throws Exception {
        JettyEndpoint endpoint = new JettyEndpoint();
        // The endpoint answers through the proxy session's getRemote().
        endpoint.onWebSocketConnect(session(org.eclipse.jetty.websocket.api.Session.class, "getRemote",
                org.eclipse.jetty.websocket.api.RemoteEndpoint.class));

        endpoint.onWebSocketText("POLL: 192.168.100.43 : null : null");
        assertEquals("OFF", sent.get(sent.size() - 1));

        UserInfo user = service.createUserInfo("192.168.100.42");
        sent.clear();
        // After the close, adding the user sends nothing, so a closed Jetty endpoint is no longer
        // signalled.
        endpoint.onWebSocketClose(1000, "bye");
        manager.addAuth(user);
        assertEquals("[]", sent.toString());
    }

    @Test
    public void pollGivesLoginLogoutAuthOrOff() {
        // Worked cases: at .42, jnovak's fdn gives LOGIN and another fdn gives LOGOUT. A null user
        // ID gives AUTH when the third argument is true and LOGIN when it is false. At .43 the
        // answer is OFF.
        assertEquals("LOGIN", manager.poll("192.168.100.42", "cn=jnovak,o=org", true));
        assertEquals("LOGOUT", manager.poll("192.168.100.42", "cn=someone,o=org", true));
        assertEquals("AUTH", manager.poll("192.168.100.42", null, true));
        assertEquals("OFF", manager.poll("192.168.100.43", null, false));
        assertEquals("LOGIN", manager.poll("192.168.100.42", null, false));
    }
}
