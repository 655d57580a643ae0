package cz.drabevex.kshield.notification;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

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
    private final List<String> events = new ArrayList<String>();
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
        service.destroy();
        server.close();
    }

    /** A session of the given type whose remote endpoint records what is sent */
    @SuppressWarnings("unchecked")
    private <T> T session(Class<T> type, String remoteGetter, Class<?> remoteType) {
        Object remote = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {remoteType},
                (proxy, method, args) -> {
                    sent.add((String) args[0]);
                    return null;
                });
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals(remoteGetter) ? remote
                        : method.getName().equals("isOpen") ? Boolean.TRUE : null);
    }

    class Endpoint extends AbstractKShieldEndpoint {
        @Override
        protected KShieldAuthManager kshieldAuthManager() {
            return manager;
        }
    }

    class JettyEndpoint extends AbstractJettyKShieldEndpoint {
        @Override
        protected KShieldAuthManager kshieldAuthManager() {
            return manager;
        }
    }

    @Test
    public void endpointAnswersPollAndIsSignalledOnLoginAndLogout() throws Exception {
        Endpoint endpoint = new Endpoint();
        javax.websocket.Session session = session(javax.websocket.Session.class, "getAsyncRemote",
                javax.websocket.RemoteEndpoint.Async.class);
        endpoint.onOpen(session, null);

        assertEquals("LOGIN", endpoint.onMessage("POLL: 192.168.100.42 : null : null", session));
        assertEquals("[login cn=jnovak,o=org]", events.toString());

        sent.clear();
        manager.removeAuth("192.168.100.42");
        assertEquals("[OFF]", sent.toString());
        assertEquals("[login cn=jnovak,o=org, logout cn=jnovak,o=org]", events.toString());

        sent.clear();
        manager.resetAuth("192.168.100.42");
        assertEquals("LOGIN", sent.get(sent.size() - 1));

        sent.clear();
        endpoint.onClose(session, null);
        manager.removeAuth("192.168.100.42");
        assertEquals("a closed endpoint is not signalled", "[]", sent.toString());
        assertEquals("no POLL, no answer", "hello", endpoint.onMessage("hello", session));
    }

    @Test
    public void jettyEndpointAnswersThroughItsRemote() throws Exception {
        JettyEndpoint endpoint = new JettyEndpoint();
        endpoint.onWebSocketConnect(session(org.eclipse.jetty.websocket.api.Session.class, "getRemote",
                org.eclipse.jetty.websocket.api.RemoteEndpoint.class));

        endpoint.onWebSocketText("POLL: 192.168.100.43 : null : null");
        assertEquals("OFF", sent.get(sent.size() - 1));

        UserInfo user = service.createUserInfo("192.168.100.42");
        sent.clear();
        endpoint.onWebSocketClose(1000, "bye");
        manager.addAuth(user);
        assertEquals("[]", sent.toString());
    }

    @Test
    public void pollGivesLoginLogoutAuthOrOff() {
        assertEquals("LOGIN", manager.poll("192.168.100.42", "cn=jnovak,o=org", true));
        assertEquals("LOGOUT", manager.poll("192.168.100.42", "cn=someone,o=org", true));
        assertEquals("AUTH", manager.poll("192.168.100.42", null, true));
        assertEquals("OFF", manager.poll("192.168.100.43", null, false));
        assertEquals("LOGIN", manager.poll("192.168.100.42", null, false));
    }
}
