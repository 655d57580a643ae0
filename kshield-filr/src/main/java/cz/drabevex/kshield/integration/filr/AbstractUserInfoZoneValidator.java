/*
 * Accepts KShield user info only for a configured zone and set of SSO connectors, with subclasses
 * supplying the current zone. A null current zone or a null connector id counts as a match, and
 * both comparisons ignore case.
 */
package cz.drabevex.kshield.integration.filr;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.UserInfoValidator;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractUserInfoZoneValidator implements UserInfoValidator
{
	private final String zoneName;
	private final Set<String> connectors = new HashSet<String>();

	public AbstractUserInfoZoneValidator(String zoneName, String connector)
	{
		this.zoneName = zoneName.trim();
		// The list is split on commas or single spaces. For example, "a, B" gives "a", "" and "b",
		// and the empty entry matches only an empty connector id.
		for (String conn : connector.split("[, ]"))
			connectors.add(conn.trim().toLowerCase());
	}

	@Override
	public boolean validate(UserInfo info)
	{
		return matchZone(getZoneName()) && matchConnector(info);
	}

	protected boolean matchZone(String zone)
	{
		// A zone that could not be resolved arrives as null and lets the info through.
		return zone == null || zone.equalsIgnoreCase(zoneName);
	}

	protected boolean matchConnector(UserInfo info)
	{
		String connectorID = info.getConnectorID();
		return connectorID == null || connectors.contains(connectorID.toLowerCase());
	}

	protected abstract String getZoneName();

	protected final Log log = LogFactory.getLog(getClass());
}
