/*
 * Zone validator for WebDAV that resolves the current zone by calling
 * zoneModule.getZoneNameByVirtualHost through the bridge client with the thread's server name. A
 * failed call is logged and returns null, which the base class treats as a matching zone.
 */
package cz.drabevex.kshield.integration.filr;

import org.kablink.teaming.asmodule.bridge.BridgeClient;
import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;

public class KShieldWebDavUserInfoZoneValidator extends AbstractUserInfoZoneValidator
{
	public KShieldWebDavUserInfoZoneValidator(String zoneName, String connector)
	{
		super(zoneName, connector);
	}

	private static final Class<?>[] ZONE_NAME_METHOD_PARAM_TYPES = new Class[] { String.class };

	@Override
	protected String getZoneName()
	{
		String serverName = ZoneContextHolder.getServerName();
		if (log.isDebugEnabled())
			log.debug("serverName: " + serverName);

		String zoneName;
		try
		{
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
}
