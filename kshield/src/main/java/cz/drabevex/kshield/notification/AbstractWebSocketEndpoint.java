/*
 * Holds the per-connection state shared by the WebSocket endpoint variants. A POLL message
 * supplies the client IP, user and auth token, after which the endpoint answers with the manager's
 * poll result and registers itself once with KShieldAuthManager under that IP. The manager can
 * later call signal() to push a fresh poll result through the subclass's send(). Open, close and
 * error all reset the state, and close or error also unregister the endpoint.
 */
package cz.drabevex.kshield.notification;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWebSocketEndpoint implements KShieldEndpoint {

    private static final Log log = LogFactory.getLog(AbstractWebSocketEndpoint.class);

    /**
     * Shared by all endpoints, so each instance gets a distinct id, starting at 1, for logs and
     * toString().
     */
    private static final AtomicInteger counter = new AtomicInteger(1);
    private final int wsId = counter.getAndIncrement();

    /**
     * Once set, later POLL messages neither re-parse the fields nor register the endpoint again;
     * reset() clears it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    private volatile String ipAddress;
    private volatile String user;
    private volatile String kshieldAuth;

    private String lastError;

    protected abstract KShieldAuthManager kshieldAuthManager();

    @Override
    public boolean isActive() {
        return ipAddress != null;
    }

    @Override
    public void signal() {
        // read once: the socket's thread may reset it while the manager's thread signals
        String ipAddress = this.ipAddress;
        if (ipAddress != null) {
            send(poll(ipAddress));
        }
    }

    @Override
    public String toString() {
        return "user=" + user + ", kshield=" + kshieldAuth + ", id=" + wsId + (lastError != null ? " [" + lastError + "]" : "");
    }

    protected void onErrorImpl(Throwable e) {
        onCloseImpl();
        // Set after onCloseImpl(), whose reset() clears lastError, so the message survives for
        // toString().
        this.lastError = e.getMessage();
        log.trace("WebSocket error: ", e);
    }

    protected String onMessageImpl(String message) {
        // Messages not starting with POLL, and POLLs that yield no IP address, are echoed back
        // unchanged.
        if (message.startsWith("POLL")) {
            if (log.isDebugEnabled()) {
                log.debug("WebSocket [id=" + wsId + "] message: " + message);
            }

            handleMessage(message);

            if (isActive()) {
                // polled before it is registered, so the poll's own lookup doesn't signal it too
                String answer = poll(this.ipAddress);
                if (!this.initialized.getAndSet(true)) {
                    kshieldAuthManager().addEndpoint(this.ipAddress, this);
                }
                return answer;
            }
        }

        return message;
    }

    private void handleMessage(final String message) {
        if (!initialized.get()) {
            // "POLL:x" splits to {"POLL","x"}, giving ipAddress "x" with user and kshieldAuth
            // null; a blank token or the text null also becomes null.
            String[] tokens = message.split("[:]");
            if (tokens.length > 1) {
                this.ipAddress = token(tokens, 1); // "POLL: ipAddress : user : kshieldAuth"
                this.user = token(tokens, 2);
                this.kshieldAuth = token(tokens, 3);
            }
        }
    }

    protected abstract void send(String message);

    protected void onOpenImpl() {
        reset();
    }

    protected void onCloseImpl() {
        if (this.ipAddress != null) {
            kshieldAuthManager().removeEndpoint(this.ipAddress, this);
        }
        reset();
    }

    protected void reset() {
        this.ipAddress = null;
        this.user = null;
        this.kshieldAuth = null;
        this.lastError = null;
        this.initialized.set(false);
    }

    private String poll(String ipAddress) {
        // removeAuth is true only when a user name was parsed.
        return kshieldAuthManager().poll(ipAddress, this.kshieldAuth, isNotEmpty(this.user));
    }

    private String token(String[] tokens, int idx) {
        if (idx < tokens.length) {
            return trimToNull(tokens[idx]);
        }

        return null;
    }

    private String trimToNull(String str) {
        if (!isEmpty(str) && !"null".equals(str.trim())) {
            return str.trim();
        }

        return null;
    }

    private boolean isEmpty(String str) {
        return str == null || str.trim().isEmpty();
    }

    protected boolean isNotEmpty(String str) {
        return str != null && !str.isEmpty();
    }
}
