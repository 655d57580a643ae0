/*
 * Spring FactoryBean that builds one ServletAuthenticationService once all properties are set.
 * afterPropertiesSet picks the shape from the zone-to-connector map: with no connectors it builds
 * a single service for the first configured URL with no validator; with one connector, a service
 * for that zone's URL with a zone validator; with several, one service per zone wrapped in
 * DelegatingAuthenticationServiceImpl. Each service gets the shared API key and username
 * attribute, plus the timeout and trust store if they are set, and is initialised before being
 * stored. getObject hands out that single instance and fails if afterPropertiesSet has not run.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import cz.drabevex.kshield.integration.UserInfoValidator;
import cz.drabevex.kshield.integration.web.DelegatingAuthenticationServiceImpl;
import cz.drabevex.kshield.springsecurity3.SpringAuthenticationServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.kablink.teaming.module.zone.ZoneModule;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.FactoryBeanNotInitializedException;
import org.springframework.beans.factory.InitializingBean;

/**
 * Utility factory class to create {@link ServletAuthenticationService} from Spring configuration.
 * Ensures multitenancy and provides customized zone authentication validators. 
 * Singleton factory scope expected. 
 * Optional properties: zone - url
 */
public class KShieldFilrAuthenticationServiceFactory implements FactoryBean<ServletAuthenticationService>, InitializingBean {

    /*
     * =====================================================
     * Factory methods
     * =====================================================
     */

    @Override
    public void afterPropertiesSet() {
        // With no connectors, zoneToServerUrl needs at least one entry, because next() on its
        // empty default map throws NoSuchElementException; setUrl provides exactly one entry.
        if (zoneToSSOConnectors.isEmpty()) {
            // without connectors the first configured url is used
            instance = createInstance(zoneToServerUrl.values().iterator().next(), null);
        } else if (zoneToSSOConnectors.size() == 1) {
            // The URL is looked up under the same zone key, so a zone missing from zoneToServerUrl
            // passes a null URL to createInstance.
            String zone = zoneToSSOConnectors.keySet().iterator().next();
            instance = createInstance(zoneToServerUrl.get(zone), createValidator(zone, zoneToSSOConnectors.get(zone)));
        } else {
            instance = createDelegatedInstance();
        }
    }

    /**
     * Builds one service per connector zone, in the connector map's iteration order, and gives the
     * list to the delegating service.
     */
    private ServletAuthenticationService createDelegatedInstance() {
        List<ServletAuthenticationService> services = new ArrayList<ServletAuthenticationService>();
        for (String zone : zoneToSSOConnectors.keySet()) {
            services.add(createInstance(zoneToServerUrl.get(zone), createValidator(zone, zoneToSSOConnectors.get(zone))));
        }
        return new DelegatingAuthenticationServiceImpl(services);
    }

    /**
     * Protected so a subclass can supply a different validator; each validator gets the zone, its
     * connector string and the zone module.
     */
    protected UserInfoValidator createValidator(String zone, String connectors) {
        KShieldFilrUserInfoZoneValidator validator = new KShieldFilrUserInfoZoneValidator(zone, connectors);
        validator.setZoneModule(zoneModule);
        return validator;
    }

    /**
     * The timeout is set only when it differs from its -1 default, and the trust store only for a
     * non-empty path; otherwise the service keeps its own defaults. init() is called last, after
     * every setting is applied.
     */
    private ServletAuthenticationService createInstance(String url, UserInfoValidator validator) {
        SpringAuthenticationServiceImpl authService = new SpringAuthenticationServiceImpl(url);
        authService.setUserInfoValidator(validator);
        authService.setApiKey(apiKey);
        authService.setUsernameAttribute(usernameAttribute);
        if (connectionTimeout != -1) {
            authService.setConnectionTimeout(connectionTimeout);
        }
        if (trustStorePath != null && !trustStorePath.isEmpty()) {
            authService.setTrustStorePath(trustStorePath);
        }
        authService.init();
        return authService;
    }

    /*
     * =====================================================
     * Properties
     * =====================================================
     */

    private ServletAuthenticationService instance;

    /**
     * Zone name to K-Shield server URL; setUrl and setZoneToUrl each replace the whole map, so
     * whichever is called last wins.
     */
    private Map<String, String> zoneToServerUrl = Collections.emptyMap();

    /**
     * Zone name to connector string for that zone's validator; its size decides the service shape
     * in afterPropertiesSet.
     */
    private Map<String, String> zoneToSSOConnectors = Collections.emptyMap();

    private String apiKey;

    private String usernameAttribute;

    private ZoneModule zoneModule;

    /**
     * Set url. Valid for non-multitenancy only.
     * @param url K-Shield Server URL.
     */
    public void setUrl(String url) {
        this.zoneToServerUrl = Collections.singletonMap("", url);
    }

    /**
     * Sets URLs of server for specific zones for multitenancy.
     * @param zoneToUrl zone to URL map
     */
    public void setZoneToUrl(Map<String, String> zoneToUrl) {
        this.zoneToServerUrl = zoneToUrl;
    }

    /**
     * @param zoneToSSOConnectors sets zone to connector map
     */
    public void setZoneToSSOConnectors(Map<String, String> zoneToSSOConnectors) {
        this.zoneToSSOConnectors = zoneToSSOConnectors;
    }

    /*
     * =====================================================
     * Standard FactoryBean methods
     * =====================================================
     */

    @Override
    public ServletAuthenticationService getObject() throws Exception {
        // Null until afterPropertiesSet has run.
        if (instance == null) {
            throw new FactoryBeanNotInitializedException();
        }
        return instance;
    }

    @Override
    public Class<?> getObjectType() {
        return AuthenticationService.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /*
     * =====================================================
     * Standard setters/getters
     * =====================================================
     */

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Set the request attribute containing username. Empty values are
     * ignored.
     * 
     * @param usernameAttribute
     *            the username request attribute. See servlet API for
     *            {@code ServletRequest#getAttribute(String)}.
     */
    public void setUsernameAttribute(String usernameAttribute) {
        // Null, blank or whitespace-only values keep the previous attribute, which is null unless
        // set.
        if (usernameAttribute != null && !usernameAttribute.trim().isEmpty()) {
            this.usernameAttribute = usernameAttribute;
        }
    }

    public void setZoneModule(ZoneModule zoneModule) {
        this.zoneModule = zoneModule;
    }
    

    /**
     * -1 means the timeout is not configured.
     */
    private int connectionTimeout = -1;

    /** HTTP connection timeout */
    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Null or empty means createInstance sets no trust store.
     */
    private String trustStorePath;

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }
    
}
