/*
 * Spring factory that builds, after all properties are set, the single
 * ServletAuthenticationService used for KShield sign-in. Server URLs and SSO connector lists are
 * both keyed by zone name. With no connector mapping, one service is built for the first URL with
 * no validator. With one zone, that zone's service gets its validator. With more zones, each zone
 * gets its own service and a DelegatingAuthenticationServiceImpl combines them.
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

public class KShieldFilrAuthenticationServiceFactory implements FactoryBean<ServletAuthenticationService>, InitializingBean
{
	private ServletAuthenticationService instance;

	@Override
	public void afterPropertiesSet()
	{
		// Without connectors, zone checks are off. After setUrl, the only URL sits under the empty
		// key, so next() returns it.
		if (zoneToSSOConnectors.isEmpty())
			instance = createInstance(zoneToServerUrl.values().iterator().next(), null);
		else if (zoneToSSOConnectors.size() == 1)
		{
			// The URL is looked up under the same zone key, so both maps must use identical names,
			// otherwise get returns null for the URL.
			String zone = zoneToSSOConnectors.keySet().iterator().next();
			instance = createInstance(zoneToServerUrl.get(zone), createValidator(zone, zoneToSSOConnectors.get(zone)));
		}
		else
			instance = createDelegatedInstance();
	}

	/**
	 * Delegated instance for more zones
	 */
	private ServletAuthenticationService createDelegatedInstance()
	{
		List<ServletAuthenticationService> services = new ArrayList<ServletAuthenticationService>();
		for (String zone : zoneToSSOConnectors.keySet())
		{
			services.add(createInstance(zoneToServerUrl.get(zone), createValidator(zone, zoneToSSOConnectors.get(zone))));
		}
		return new DelegatingAuthenticationServiceImpl(services);
	}

	/**
	 * Overridable hook. The WebDAV factory supplies a validator that needs no ZoneModule, while
	 * this version injects zoneModule.
	 */
	protected UserInfoValidator createValidator(String zone, String connectors)
	{
		KShieldFilrUserInfoZoneValidator validator = new KShieldFilrUserInfoZoneValidator(zone, connectors);
		validator.setZoneModule(zoneModule);
		return validator;
	}

	/**
	 * Every service gets the same API key and username attribute. init runs last so that it sees
	 * all of them.
	 */
	private ServletAuthenticationService createInstance(String url, UserInfoValidator validator)
	{
		SpringAuthenticationServiceImpl authService = new SpringAuthenticationServiceImpl(url);
		authService.setUserInfoValidator(validator);
		authService.setApiKey(apiKey);
		authService.setUsernameAttribute(usernameAttribute);
		authService.init();
		return authService;
	}

	/**
	 * Empty until set. setUrl and setZoneToUrl replace each other, and the last call wins.
	 */
	private Map<String, String> zoneToServerUrl = Collections.emptyMap();
	private Map<String, String> zoneToSSOConnectors = Collections.emptyMap();
	private String apiKey;
	private String usernameAttribute;
	private ZoneModule zoneModule;

	public void setUrl(String url)
	{
		zoneToServerUrl = Collections.singletonMap("", url);
	}

	public void setZoneToUrl(Map<String, String> zoneToUrl)
	{
		this.zoneToServerUrl = zoneToUrl;
	}

	public void setZoneToSSOConnectors(Map<String, String> zoneToSSOConnectors)
	{
		this.zoneToSSOConnectors = zoneToSSOConnectors;
	}

	/**
	 * Throws until afterPropertiesSet has built the instance.
	 */
	@Override public ServletAuthenticationService getObject() throws Exception
	{
		if (instance == null)
			throw new FactoryBeanNotInitializedException();
		return instance;
	}

	@Override public Class<?> getObjectType()
	{
		return AuthenticationService.class;
	}

	@Override public boolean isSingleton()
	{
		return true;
	}

	public void setApiKey(String apiKey)
	{
		this.apiKey = apiKey;
	}

	public void setUsernameAttribute(String usernameAttribute)
	{
		// Null or blank values leave the previous value in place. For example, "  " after "uid"
		// keeps "uid".
		if (usernameAttribute != null && !usernameAttribute.trim().isEmpty())
			this.usernameAttribute = usernameAttribute;
	}

	public void setZoneModule(ZoneModule zoneModule)
	{
		this.zoneModule = zoneModule;
	}
}
