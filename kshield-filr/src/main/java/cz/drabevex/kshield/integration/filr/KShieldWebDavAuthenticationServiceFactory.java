/*
 * Builds the same services as its parent, but with validators that resolve the zone through the
 * bridge, so no ZoneModule is injected into them.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.integration.UserInfoValidator;

public class KShieldWebDavAuthenticationServiceFactory extends KShieldFilrAuthenticationServiceFactory
{
	@Override
	protected UserInfoValidator createValidator(String zone, String connectors)
	{
		return new KShieldWebDavUserInfoZoneValidator(zone, connectors);
	}
}
