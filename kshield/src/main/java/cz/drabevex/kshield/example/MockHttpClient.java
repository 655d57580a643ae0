/*
 * Answers every request with the same JSON body and status 200 without opening a connection, so a
 * KShieldClient can run with no server at all. The tests use it to feed replies that a real server
 * would not give, such as one for another address or one with escapes.
 */
package cz.drabevex.kshield.example;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Simulates the HTTP client: every request is answered with status 200 and the JSON given here,
 * so the library can be tried without a KeyShield SSO server.
 */
public class MockHttpClient extends CloseableHttpClient {

    /**
     * Returned as the body of every response, whatever the target or request.
     */
    private final String json;

    public MockHttpClient(String json) {
        this.json = json;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException {
        // A new response and entity are made for each call, so no response is shared between
        // requests; the entity is labelled application/json.
        MockHttpResponse response = new MockHttpResponse();
        response.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return response;
    }

    /**
     * There is nothing to release, as no connection is ever opened.
     */
    @Override
    public void close() {
    }

    /**
     * The deprecated accessors are overridden because the base class leaves them abstract; they
     * return an empty parameter set and no connection manager.
     */
    @Override
    @Deprecated
    public HttpParams getParams() {
        return new BasicHttpParams();
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        return null;
    }

    /**
     * A response whose close does nothing, since no stream or connection lies behind it; its
     * status line is HTTP/1.1 200 OK.
     */
    private static class MockHttpResponse extends BasicHttpResponse implements CloseableHttpResponse {

        MockHttpResponse() {
            super(HttpVersion.HTTP_1_1, HttpStatus.SC_OK, "OK");
        }

        @Override
        public void close() {
        }
    }
}
