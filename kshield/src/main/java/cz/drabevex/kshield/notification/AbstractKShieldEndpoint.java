package cz.drabevex.kshield.notification;

import java.util.concurrent.ExecutionException;

import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.RemoteEndpoint;

/**
 * JSR 356 KShield WebSocket Endpoint.
 */
public abstract class AbstractKShieldEndpoint extends AbstractWebSocketEndpoint {

    private volatile RemoteEndpoint.Async remote;

    @OnOpen
    public void onOpen(javax.websocket.Session session, javax.websocket.EndpointConfig config) {
        onOpenImpl();
        // Set after onOpenImpl, because its reset would null it.
        this.remote = session.getAsyncRemote();
    }

    @OnClose
    public void onClose(javax.websocket.Session session, javax.websocket.CloseReason closeReason) {
        // remote is cleared by the reset inside onCloseImpl.
        onCloseImpl();
    }

    @OnError
    public void onError(javax.websocket.Session session, Throwable e) {
        onErrorImpl(e);
    }

    @OnMessage
    public String onMessage(String message, javax.websocket.Session session) {
        // The container sends the returned string back as the reply.
        return onMessageImpl(message);
    }

    /** Waits for each send: a container may refuse a send while the previous one is in flight */
    @Override
    protected synchronized void send(String message) {
        // read once: the socket's thread may reset it while the manager's thread signals
        RemoteEndpoint.Async remote = this.remote;
        if (remote != null) {
            try {
                remote.sendText(message).get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the calling thread still sees it.
                Thread.currentThread().interrupt();
                onErrorImpl(e);
            } catch (ExecutionException e) {
                // Reports the send's own failure, not the wrapper. onErrorImpl also unregisters
                // and resets the endpoint.
                onErrorImpl(e.getCause());
            }
        }
    }

    @Override
    protected void reset() {
        this.remote = null;
        super.reset();
    }
}
