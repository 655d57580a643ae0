/*
 * Adapts the Filr filter to WebDAV, where proxy mode is always on and every username is accepted
 * without a Vibe lookup, so credentials come from the KShield defaults. Each request records its
 * server name for zone resolution, which goes through the bridge client instead of an injected
 * module. Hooks registered with KShieldContext act at three points. They set aside an anonymous
 * login when a session is initialised, turn off access checks when it starts, and restore both the
 * login and the checks when it closes.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.security.impl.AccessControlManagerImpl;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class KShieldWebDavAuthenticationFilter extends KShieldFilrAuthenticationFilter
{
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Set before the parent filter runs so that later zone lookups can read it. It is cleared
		// in finally so the thread does not keep it.
		ZoneContextHolder.setServerName(request.getServerName());
		try
		{
			super.doFilter(request, response, chain);
		}
		finally
		{
			ZoneContextHolder.clear();
		}
	}

	private static final Class<?>[] ZONE_NAME_METHOD_PARAM_TYPES = new Class[] { String.class };

	@Override
	protected boolean loadUser(String username)
	{
		// No Vibe lookup is made, so vibeUser stays empty and getPreAuthenticatedCredentials
		// returns the KShield defaults.
		return true;
	}

	@Override
	protected boolean useProxyMode()
	{
		// Always proxy, whatever proxyModeEnabled holds.
		return true;
	}

	@Override
	protected String getZoneName()
	{
		String serverName = ZoneContextHolder.getServerName();
		if (log.isDebugEnabled())
			log.debug("serverName: " + serverName);

		String zoneName;
		try
		{
			// Calls zoneModule.getZoneNameByVirtualHost through the bridge. Any failure is logged
			// and returns a null zone.
			zoneName = (String)BridgeClient.invokeBeanWithoutContext("zoneModule", "getZoneNameByVirtualHost", ZONE_NAME_METHOD_PARAM_TYPES,
					new String[] { serverName });
		}
		catch (Exception e)
		{
			log.error("bridge zone retrieval failed", e);
			return null;
		}

		if (log.isDebugEnabled())
			log.debug("zoneName: " + zoneName);

		return zoneName;
	}

	/**
	 * Holds the anonymous login for this thread between the init hook and the close hook.
	 */
	protected static final ThreadLocal<Authentication> storedAuth = new ThreadLocal<Authentication>();

	/**
	 * Registered once, when the class is first loaded.
	 */
	static
	{
		// store anonymous authentication and clear the security context before switch to kshield session
		KShieldContext.addInitHook(new Runnable()
			{
				@Override
				public void run()
				{
					Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
					// Only an anonymous login is set aside. Any other authentication stays in the
					// context.
					if (authentication instanceof AnonymousAuthenticationToken)
					{
						storedAuth.set(authentication);
						SecurityContextHolder.clearContext();
					}
				}
			});

		// ignore ACLs during authentication
		KShieldContext.addStartHook(new Runnable()
			{
				@Override
				public void run()
				{
					AccessControlManagerImpl.temporarilyDisableAccessCheckForThisThread();
				}
			});

		// restore original security context before kshield session is closed
		KShieldContext.addCloseHook(new Runnable()
			{
				@Override
				public void run()
				{
					// The stored login is put back only if the session left the context empty. The
					// thread local is cleared and access checks are restored in either case.
					if (SecurityContextHolder.getContext().getAuthentication() == null)
					{
						Authentication auth = storedAuth.get();
						if (auth != null)
							SecurityContextHolder.getContext().setAuthentication(auth);
					}
					storedAuth.remove();
					AccessControlManagerImpl.bringAccessCheckBackToNormalForThisThread();
				}
			});
	}
}
