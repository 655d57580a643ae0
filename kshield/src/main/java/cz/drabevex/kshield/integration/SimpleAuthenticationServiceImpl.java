/*
 * Wraps a KShieldClient behind the AuthenticationService lifecycle. Setters configure the URL, API
 * key, attributes, auth types, response level, timeouts, trust store and validator. init() then
 * builds an HTTP client with a pooled connection manager, unless one was injected, and creates the
 * KShieldClient. createUserInfo resolves an IP address to a UserInfo, accepts it only if the
 * validator approves, and brackets the lookup with KShieldContext session calls. The lookup and
 * send methods throw IllegalStateException until init() has run, and destroy() closes the HTTP
 * resources and drops the client.
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.ClientMessage;
import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.ResponseLevel;
import cz.drabevex.kshield.client.UserInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.EnumSet;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class SimpleAuthenticationServiceImpl implements AuthenticationService {

    /**
     * Null until init() runs and again after destroy(); the public operations test it to detect an
     * uninitialized service.
     */
    protected KShieldClient client;

    /**
     * Set only when init() builds its own HTTP client; stays null if a client was supplied through
     * setHttpClient.
     */
    protected HttpClientConnectionManager connManager;
    protected CloseableHttpClient httpClient;

    protected String url;

    private String apiKey;
    private String usernameAttribute;

    /**
     * The URL is not checked here; checkUrl() rejects a null or empty value only when init() runs.
     */
    public SimpleAuthenticationServiceImpl(String url) {
        this.url = url;
    }

    protected void checkUrl() {
        if ((this.url == null) || this.url.length() == 0) {
            throw new IllegalArgumentException("Please provide valid KeyShield SSO server URL");
        }
    }

    @PostConstruct
    @Override
    public void init() {
        log.info("Starting KeyShield SSO AuthenticationService");

        checkUrl();

        // A client supplied through setHttpClient is used as is, so the socket registry,
        // TCP_NODELAY and the two timeouts below apply only to a client built here.
        if (this.httpClient == null) {
            log.info("Creating HttpClientConnectionManager");
            // Plain sockets serve http URLs; https uses the configured trust store or the default
            // factory, as createSSLSocketFactory decides.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", createSSLSocketFactory())
                    .build();

            this.connManager = new PoolingHttpClientConnectionManager(registry);

            log.info("Creating HttpClient");

            SocketConfig sconf = SocketConfig.custom()
                    .setTcpNoDelay(true)
                    .build();

            // Both timeouts are in milliseconds; with the defaults, a connection attempt and a
            // socket read each wait at most 5000 ms.
            RequestConfig rconf = RequestConfig.custom().
                    setSocketTimeout(this.soTimeout).
                    setConnectTimeout(this.connectionTimeout).
                    build();

            // create the HttpClient
            this.httpClient = HttpClients.custom().
                    setConnectionManager(this.connManager).
                    setDefaultSocketConfig(sconf).
                    setDefaultRequestConfig(rconf).
                    build();
        }

        // The API key is masked, so the log shows only whether one is set.
        log.info("Create KShieldClient: kshieldUrl=" + this.url + ", apiKey=" + (this.apiKey != null ? "****" : null));

        // With username attribute "cn" and no optional attributes, the client receives {"cn"};
        // with neither, the three-argument constructor is used.
        if (hasOptionalAttributes()) {
            this.client = new KShieldClient(this.url, this.apiKey, this.httpClient, getMergedAttributes());
        } else {
            this.client = new KShieldClient(this.url, this.apiKey, this.httpClient);
        }

        log.info("Setting Allowed Auth types to: " + this.allowedAuthTypes);
        // Auth types and response level are copied into the new client here. Later
        // setAllowedAuthTypes calls reach a client only at the next init(), while setResponseLevel
        // also forwards to a live client.
        this.client.setAllowedAuthTypes(this.allowedAuthTypes);

        log.info("Setting ResponseLevel to: " + this.responseLevel);
        this.client.setResponseLevel(this.responseLevel);
    }

    @PreDestroy
    @Override
    public void destroy() {
        log.info("Clean up KeyShield SSO AuthenticationService");
        // Closes the HTTP client whether init() built it or setHttpClient supplied it; a close
        // failure is only logged, so cleanup continues.
        if (this.httpClient != null) {
            try {
                this.httpClient.close();
            } catch (IOException e) {
                log.warn("error while closing httpClient", e);
            }

            // Nulling the fields lets a later init() build a fresh client and connection manager.
            this.httpClient = null;
        }

        if (this.connManager != null) {
            this.connManager.shutdown();
            this.connManager = null;
        }

        this.client = null;
        log.info("Clean up finished");
    }

    /**
     * Issues one lookup of TEST_IP_ADDR and discards the result; any KShieldClientException
     * reaches the caller, so a normal return means the web service answered.
     */
    @Override
    public void checkService() throws KShieldClientException {
        if (this.client == null) {
            throw new IllegalStateException("This AuthenticaticationService must be initialized (method init) before attempt to authenticate");
        }

        // Test KShield Web Service
        client.getUserByIP(TEST_IP_ADDR);
    }

    @Override
    public UserInfo createUserInfo(String ipAddr) {
        if (this.client == null) {
            throw new IllegalStateException("This AuthenticaticationService must be initialized (method init) before attempt to authenticate");
        }

        // A null or empty address returns null before any KShieldContext call, so no session is
        // touched.
        if ((ipAddr == null) || (ipAddr.length() == 0)) {
            return null;
        }

        UserInfo userInfo = null;

        try {
            // initialize KShield session
            KShieldContext.initKShieldSession();

            // usernameAttribute is passed even when it was never set and is null.
            userInfo = client.getUserByIP(ipAddr, this.usernameAttribute);
            // On success the session is started and the method returns before the close below.
            // closeKShieldSession therefore runs only when the lookup gave null, the validator
            // refused the user, or the client threw.
            if ((userInfo != null) && userInfoValidator.validate(userInfo)) {
                KShieldContext.startKShieldSession();
                return userInfo;
            }
        } catch (KShieldClientException e) {
            // A client failure is logged, not rethrown; callers get null just as for an unknown or
            // rejected user.
            log.error("client error", e);
        }

        // close KShield Session
        KShieldContext.closeKShieldSession();

        return null;
    }

    @Override
    public void sendClientMessage(String from, String to, String message) throws KShieldClientException {
        sendClientMessage(new ClientMessage(from, to, message));
    }

    @Override
    public void sendClientMessage(ClientMessage msg) throws KShieldClientException {
        if (this.client == null) {
            throw new IllegalStateException("This AuthenticaticationService must be initialized (method init) " +
                    "before attempt to authenticate");
        }

        try {
            // Unlike createUserInfo, a send failure is logged and also rethrown to the caller.
            this.client.sendClientMessage(msg);
        } catch (KShieldClientException e) {
            log.error("client error", e);
            throw e;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getUsernameAttribute() {
        return usernameAttribute;
    }

    public void setUsernameAttribute(String usernameAttr) {
        this.usernameAttribute = usernameAttr;
    }

    /**
     * Shared empty array that keeps optionalAttributes non-null, so length checks need no null
     * test.
     */
    private static final String[] EMPTY_ATTRS = new String[]{};

    private String[] optionalAttributes = EMPTY_ATTRS;

    /**
     * A null or empty argument resets to no optional attributes; otherwise the given array itself
     * is stored, not a copy. The value is read at the next init().
     */
    public void setOptionalAttributes(String... attrs) {
        if (attrs == null || attrs.length <= 0) {
            this.optionalAttributes = EMPTY_ATTRS;
        } else {
            this.optionalAttributes = attrs;
        }
    }

    /**
     * The username attribute comes first, then the optional attributes in order. "cn" with
     * {"mail","sn"} gives {"cn","mail","sn"}; no username attribute gives {"mail","sn"}; neither
     * gives null.
     */
    protected String[] getMergedAttributes() {
        final boolean hasUserAttr = hasUsernameAttr();
        final int optAttrSize = this.optionalAttributes.length;

        if (!hasUserAttr && optAttrSize <= 0) {
            return null;
        }

        final String[] merged = new String[optAttrSize + (hasUserAttr ? 1 : 0)];
        if (hasUserAttr) {
            merged[0] = this.usernameAttribute;
        }

        if (optAttrSize > 0) {
            final int optAttrIndex = hasUserAttr ? 1 : 0;
            System.arraycopy(optionalAttributes, 0, merged, optAttrIndex, optAttrSize);
        }

        return merged;
    }

    /**
     * Defaults to UserInfo.DEFAULT_ALLOWED_AUTH_TYPES; responseLevel stays null unless set.
     */
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
    private ResponseLevel responseLevel;

    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }

    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        this.allowedAuthTypes = allowAuthTypes;
    }

    public ResponseLevel getResponseLevel() {
        return responseLevel;
    }

    public void setResponseLevel(ResponseLevel responseLevel) {
        this.responseLevel = responseLevel;
        if (this.client != null) {
            this.client.setResponseLevel(responseLevel);
        }
    }

    /**
     * Connection timeout in milliseconds, used only when init() builds the HTTP client itself.
     */
    private int connectionTimeout = 5000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Socket timeout in milliseconds, with the same scope as connectionTimeout.
     */
    private int soTimeout = 5000;

    public int getSoTimeout() {
        return soTimeout;
    }

    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Never null, because setUserInfoValidator replaces null with a new SimpleUserInfoValidator;
     * createUserInfo calls it without a null check.
     */
    private UserInfoValidator userInfoValidator = new SimpleUserInfoValidator();
    /**
     * Path to a keystore file of the platform's default keystore type; when unset, https uses the
     * default SSL socket factory.
     */
    private String trustStorePath;

    public UserInfoValidator getUserInfoValidator() {
        return userInfoValidator;
    }

    public void setUserInfoValidator(UserInfoValidator userInfoValidator) {
        if (userInfoValidator != null) {
            this.userInfoValidator = userInfoValidator;
        } else {
            this.userInfoValidator = new SimpleUserInfoValidator();
        }
    }

    public CloseableHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Takes effect only before init(), which then skips building its own client and connection
     * manager.
     */
    public void setHttpClient(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    private static final String TEST_IP_ADDR = "0.0.0.0";

    /**
     * True exactly when getMergedAttributes would return a non-null array: a username attribute or
     * at least one optional attribute is present.
     */
    protected boolean hasOptionalAttributes() {
        return hasUsernameAttr() || this.optionalAttributes.length > 0;
    }

    protected boolean hasUsernameAttr() {
        return this.usernameAttribute != null && !this.usernameAttribute.isEmpty();
    }

    protected boolean hasTrustStore() {
        return this.trustStorePath != null && !this.trustStorePath.isEmpty();
    }

    /**
     * Returns a factory built on the certificates of the loaded trust store when a path is set and
     * loading succeeds. Otherwise, including when building the SSL context fails, it falls back to
     * SSLConnectionSocketFactory.getSocketFactory().
     */
    protected SSLConnectionSocketFactory createSSLSocketFactory() {
        SSLContext sslContext = null;
        try {
            if (hasTrustStore()) {
                log.info("Loading Truststore from: " + this.trustStorePath);
                KeyStore truststore = loadTrustStore();
                if (truststore != null) {
                    log.info("Create InMemoryTrustStoreSSLFactory");
                    sslContext = SSLContexts.custom().loadTrustMaterial(truststore).build();

                    return new SSLConnectionSocketFactory(sslContext);
                }
            }
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
            log.error("failed create SSL Socket Factory", e);
        }

        return SSLConnectionSocketFactory.getSocketFactory();
    }

    protected KeyStore loadTrustStore() {
        // Try-with-resources closes the file stream on both success and failure.
        try (InputStream in = new FileInputStream(this.trustStorePath)){
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // needs null password to skip Integrity check
            trustStore.load(in, null);
            return trustStore;
        } catch (NoSuchAlgorithmException | CertificateException
                | KeyStoreException | IOException e) {
            log.error("Cannot load Trust Store", e);
        }
        // Reached only after a caught failure, since success returns inside the try;
        // createSSLSocketFactory treats the null result as no trust store.
        log.warn("Unable to load truststore from path: " + this.trustStorePath);

        return null;
    }

    /**
     * Static, so it is ready before any instance method logs, even though it is declared last.
     */
    private static final Log log = LogFactory.getLog(SimpleAuthenticationServiceImpl.class);
}
