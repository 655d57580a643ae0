/*
 * Zone validator that maps the thread's server name to the current zone through an injected
 * ZoneModule. The module must be set before validate runs, and the Filr factory sets it when it
 * creates the validator.
 */
package cz.drabevex.kshield.integration.filr;

import org.kablink.teaming.asmodule.zonecontext.ZoneContextHolder;
import org.kablink.teaming.module.zone.ZoneModule;

public class KShieldFilrUserInfoZoneValidator extends AbstractUserInfoZoneValidator
{
	private ZoneModule zoneModule;

	public KShieldFilrUserInfoZoneValidator(String zoneName, String connector)
	{
		super(zoneName, connector);
	}

	@Override
	protected String getZoneName()
	{
		// Relies on the server name having been set for this thread earlier in the request.
		String serverName = ZoneContextHolder.getServerName();
		if (log.isDebugEnabled())
			log.debug("serverName: " + serverName);

		String zoneName = zoneModule.getZoneNameByVirtualHost(serverName);

		if (log.isDebugEnabled())
			log.debug("zoneName: " + zoneName);

		return zoneName;
	}

	public void setZoneModule(ZoneModule zoneModule)
	{
		this.zoneModule = zoneModule;
	}
}
