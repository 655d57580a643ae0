/*
 * Pre-authenticates requests through the KShield filter and ties each sign-in to a Vibe user found
 * in the directory and profile store. getPrincipal accepts a username only when loadUser succeeds.
 * loadUser resolves the zone from the current server name, looks up the user by LDAP GUID or by
 * name, and keeps a user that has a non-empty password in the per-thread vibeUser.
 * getPreAuthenticatedCredentials then returns that user's decrypted password, or the KShield
 * defaults in proxy mode. doFilter may open a KShield session by reflection, and it clears
 * vibeUser once the chain returns.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.springsecurity3.KShieldPreAuthenticationFilter;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.context.request.RequestContext;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.dao.CoreDao;
import org.kablink.teaming.dao.ProfileDao;
import org.kablink.teaming.domain.LdapConnectionConfig;
import org.kablink.teaming.domain.NoUserByTheNameException;
import org.kablink.teaming.domain.NoWorkspaceByTheNameException;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.module.ldap.LdapModule;
import org.kablink.teaming.module.profile.ProfileModule;
import org.kablink.teaming.module.zone.ZoneModule;
import org.kablink.teaming.security.authentication.UserAccountNotActiveException;
import org.kablink.teaming.security.authentication.UserDoesNotExistException;
import org.kablink.teaming.spring.security.AuthenticationThreadLocal;
import org.kablink.teaming.util.SZoneConfig;
import org.kablink.teaming.util.SessionUtil;
import org.kablink.teaming.util.encrypt.EncryptUtil;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.ReflectionUtils;

public class KShieldFilrAuthenticationFilter extends KShieldPreAuthenticationFilter
{
	/**
	 * KShieldContext session methods, opened once by reflection. Each is null when the method is
	 * absent or access is refused, and then doFilter never starts a session.
	 */
	private static final Method initSess = getAccessibleMethod(KShieldContext.class, "initKShieldSession");
	private static final Method startSess = getAccessibleMethod(KShieldContext.class, "startKShieldSession");

	/**
	 * Forward request to preauth filter
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		if (log.isDebugEnabled())
			log.debug("doFilter(proxyMode=" + useProxyMode() + "): " + initSess);

		// A session is started only in proxy mode, with both methods found and an HTTP request,
		// because the credential check below needs the request.
		if (useProxyMode() && initSess != null && startSess != null && request instanceof HttpServletRequest)
		{
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if (log.isDebugEnabled())
				log.debug("auth: " + auth);
			if (auth instanceof PreAuthenticatedAuthenticationToken)
			{
				if (log.isDebugEnabled())
					log.debug("cred: " + (auth.getCredentials() != null ? "[PROTECTED]" : "null"));
				// Only an existing pre-authenticated login whose credentials equal the ones
				// computed for this request is carried into a KShield session. Null or mismatched
				// credentials fall through to the normal chain.
				if (auth.getCredentials() != null && auth.getCredentials().equals(getPreAuthenticatedCredentials((HttpServletRequest)request)))
				{
					if (log.isDebugEnabled())
						log.debug("cred: " + (auth.getCredentials() != null ? "[PROTECTED]" : "null"));

					// Init runs before start. Both methods are static, hence the null target.
					ReflectionUtils.invokeMethod(initSess, null);
					ReflectionUtils.invokeMethod(startSess, null);

					if (log.isDebugEnabled())
						log.debug("sess: " + KShieldContext.isKShieldSession());
				}
			}
		}
		// The per-thread user is removed even when the chain throws, so a pooled thread never
		// carries it into the next request.
		try
		{
			super.doFilter(request, response, chain);
		}
		finally
		{
			vibeUser.remove();
		}
	}

	// Vibe user resolved for the current request
	protected static final ThreadLocal<User> vibeUser = new ThreadLocal<User>();
	/**
	 * Collaborators injected through setters. Nothing checks them for null before use.
	 */
	private ProfileDao profileDao;
	private CoreDao coreDao;
	private ProfileModule profileModule;
	private LdapModule ldapModule;
	private ZoneModule zoneModule;

	/**
	 * A loaded Vibe user wins, and its decrypted password becomes the credential. Without one,
	 * proxy mode falls back to the KShield default, and otherwise the result is null.
	 */
	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request)
	{
		if (vibeUser.get() != null)
		{
			log.debug("decrypting credentials");
			return EncryptUtil.decryptPasswordForMatching(vibeUser.get());
		}
		else if (useProxyMode())
		{
			log.debug("fallback to default kshield credentials");
			return super.getPreAuthenticatedCredentials(request);
		}
		return null;
	}

	protected boolean useProxyMode()
	{
		return proxyModeEnabled;
	}

	/**
	 * A null username or one that loadUser rejects gives a null principal.
	 */
	protected String getPrincipal(UserInfo userInfo)
	{
		String username = userInfo.getUsername();
		if (username != null && loadUser(username))
			return username;

		return null;
	}

	/**
	 * Returns true with vibeUser set when the user exists and has a non-empty password. A user
	 * without a password, or no user at all, is still accepted in proxy mode, but vibeUser stays
	 * empty and the default credentials apply.
	 */
	protected boolean loadUser(String username)
	{
		User user = loadVibeUser(getZoneName(), username);
		if (user != null && user.getPassword() != null && !user.getPassword().isEmpty())
		{
			log.debug("setting vibe user to: " + user.getName());
			vibeUser.set(user);
			return true;
		}
		else
			return useProxyMode();
	}

	/**
	 * Maps the thread's server name to a zone through the injected zoneModule, which must be set
	 * before the first request.
	 */
	protected String getZoneName()
	{
		String serverName = ZoneContextHolder.getServerName();
		if (log.isDebugEnabled())
			log.debug("serverName: " + serverName);

		String zoneName = zoneModule.getZoneNameByVirtualHost(serverName);

		if (log.isDebugEnabled())
			log.debug("zoneName: " + zoneName);

		return zoneName;
	}

	/**
	 * Looks up the Vibe user, using a temporary request context and session when none is active
	 * @return The User object or null if the user is not found or not active
	 */
	private User loadVibeUser(String zoneName, String username)
	{
		User user = null;
		// Starts the per-thread map that readLdapGuidFromDirectory reads. The finally block clears
		// it.
		AuthenticationThreadLocal.init();

		boolean hadContext = true;
		// Outside a request, a temporary context for the zone's guest user is installed, and
		// hadContext records that it must be removed afterwards.
		if (RequestContextHolder.getRequestContext() == null)
		{
			String guestUserName = SZoneConfig.getGuestUserName(zoneName);
			RequestContextHolder.setRequestContext(new RequestContext(zoneName, guestUserName, null).resolve());
			hadContext = false;
		}

		// A session is opened only when none is active, and only a session opened here is stopped
		// in the finally block.
		boolean hadSession = SessionUtil.sessionActive();
		try
		{
			if (!hadSession)
				SessionUtil.sessionStartup();
			// The zone's top workspace supplies the zone id for directory lookups. An unknown zone
			// raises NoWorkspaceByTheNameException, and the result becomes null.
			Long zoneId = getCoreDao().findTopWorkspace(zoneName).getZoneId();

			// read the ldap guid for this user from the directory
			String ldapGuid = readLdapGuidFromDirectory(username, zoneId);

			//See if we can find a user already in the system with this ldap guid
			if ((ldapGuid != null) && (ldapGuid.length() > 0))
			{
				// A missing or inactive user found by GUID is not fatal, because the lookup by
				// name below still runs.
				try
				{
					user = getProfileModule().findUserByLdapGuid(ldapGuid);
				}
				catch (NoUserByTheNameException ex)
				{}
				catch (UserAccountNotActiveException ex)
				{}
			}

			// we didn't find a user, try with an existing user name
			if (user == null)
			{
				// Fallback by name. If the directory gave a GUID and the stored user has a
				// different one, ignoring case, the match is dropped. For example, an account name
				// reused by another directory entry is rejected, but a stored user with no GUID is
				// kept.
				user = getProfileDao().findUserByName(username, zoneName);
				// must verify user ldap guid
				if (user != null && ldapGuid != null)
				{
					String vibeLdapGuid = user.getLdapGuid();
					if (vibeLdapGuid != null && !ldapGuid.equalsIgnoreCase(vibeLdapGuid))
						user = null;
				}
			}
		}
		catch (NoWorkspaceByTheNameException nw)
		{
			user = null;
		}
		catch (NoUserByTheNameException nu)
		{
			user = null;
		}
		catch (UserDoesNotExistException nu)
		{
			user = null;
		}
		catch (UserAccountNotActiveException nu)
		{
			user = null;
		}
		catch (Exception ex)
		{
			// Any other failure also yields null, with a warning, so authentication continues
			// instead of aborting.
			user = null;
			logger.warn("Unexpected error while loading Vibe user", ex);
		}
		finally
		{
			// Cleanup undoes only what this call set up.
			AuthenticationThreadLocal.clear();
			if (!hadSession)
				SessionUtil.sessionStop();

			if (!hadContext)
				RequestContextHolder.setRequestContext(null);
		}
		return user;
	}

	/**
	 * Prefers the LDAP connection whose id is recorded in the thread local. When the id is absent
	 * or fails to load, all configured user directories are searched.
	 */
	private String readLdapGuidFromDirectory(String username, Long zoneId)
	{
		String ldapGuid;
		LdapConnectionConfig ldapConnectionConfig = null;

		// Is an ldap connection config ID stored in the thread local?
		String ldapConnectionConfigId = (String)AuthenticationThreadLocal.get("ldapConnectionConfigId");
		if (ldapConnectionConfigId != null)
		{
			// Yes
			try
			{
				// Try to get the ldap connection config for the id
				ldapConnectionConfig = (LdapConnectionConfig)getCoreDao().load(LdapConnectionConfig.class, ldapConnectionConfigId);
			}
			catch (Exception ex)
			{
				logger.warn("Error loading LDAP connection config object by ID [" + ldapConnectionConfigId + "]");
			}
		}

		// Did we find a ldap connection config object that matches the id?
		if (ldapConnectionConfig != null)
		{
			// Yes, read the ldap guid attribute from the same place we read the user
			ldapGuid = getLdapModule().readLdapGuidFromDirectory(username, zoneId, ldapConnectionConfig);
		}
		else
		{
			// We don't have a ldap connection config object.  Use all configured user ldap directories.
			ldapGuid = getLdapModule().readLdapGuidFromDirectory(username, zoneId);
		}

		return ldapGuid;
	}

	/**
	 * Returns null instead of throwing when the method is missing or access is denied, so loading
	 * this class does not fail here.
	 */
	private static Method getAccessibleMethod(Class<?> clazz, String methodName)
	{
		try
		{
			Method method = clazz.getDeclaredMethod(methodName);
			method.setAccessible(true);
			return method;
		}
		catch (SecurityException e)
		{}
		catch (NoSuchMethodException e)
		{}
		return null;
	}

	protected CoreDao getCoreDao()
	{
		return coreDao;
	}

	public void setCoreDao(CoreDao coreDao)
	{
		this.coreDao = coreDao;
	}

	protected ProfileDao getProfileDao()
	{
		return profileDao;
	}

	public void setProfileDao(ProfileDao profileDao)
	{
		this.profileDao = profileDao;
	}

	protected ProfileModule getProfileModule()
	{
		return profileModule;
	}

	public void setProfileModule(ProfileModule profileModule)
	{
		this.profileModule = profileModule;
	}

	protected LdapModule getLdapModule()
	{
		return ldapModule;
	}

	public void setLdapModule(LdapModule ldapModule)
	{
		this.ldapModule = ldapModule;
	}

	public void setZoneModule(ZoneModule zoneModule)
	{
		this.zoneModule = zoneModule;
	}

	/**
	 * Off by default. The WebDAV subclass overrides useProxyMode, so this flag has no effect
	 * there.
	 */
	private boolean proxyModeEnabled = false;

	public boolean isProxyModeEnabled()
	{
		return proxyModeEnabled;
	}

	public void setProxyModeEnabled(boolean proxyModeEnabled)
	{
		this.proxyModeEnabled = proxyModeEnabled;
	}
}
