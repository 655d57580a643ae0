/*
 * Adapts the shared endpoint logic to Jetty's annotated WebSocket API. Jetty's lifecycle callbacks
 * delegate to the base class, text messages are answered through the session's remote endpoint,
 * and send() writes without waiting.
 */
package cz.drabevex.kshield.notification;

import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;

/**
 * Jetty API KShield WebSocket endpoint.
 */
public abstract class AbstractJettyKShieldEndpoint extends AbstractWebSocketEndpoint {

    /**
     * Volatile so that a reset on the socket's thread is seen by another thread calling send().
     */
    private volatile Session session;
    private volatile RemoteEndpoint remote;

    @OnWebSocketClose
    public void onWebSocketClose(int statusCode, String reason) {
        onCloseImpl();
        this.session = null;
        this.remote = null;
    }

    @OnWebSocketConnect
    public void onWebSocketConnect(Session newSession) {
        // onOpenImpl() runs reset(), which clears session and remote, so the new session must be
        // stored after it, not before.
        onOpenImpl();
        this.session = newSession;
        this.remote = session.getRemote();
    }

    @OnWebSocketError
    public void onWebSocketError(Throwable cause) {
        onErrorImpl(cause);
    }

    @OnWebSocketMessage
    public void onWebSocketText(String message) {
        // Replies only on an open session; the answer is written through send() rather than
        // returned.
        if (session != null && session.isOpen() && remote != null) {
            send(onMessageImpl(message));
        }
    }

    @Override
    protected void send(String message) {
        // read once: the socket's thread may reset it while the manager's thread signals
        RemoteEndpoint remote = this.remote;
        if (remote != null) {
            // The returned future is not awaited, so send errors do not reach onErrorImpl here.
            remote.sendStringByFuture(message);
        }
    }

    @Override
    protected void reset() {
        this.session = null;
        this.remote = null;
        super.reset();
    }
}
