/*
 * Authenticates WebDAV requests by asking the KShield service, over the bridge, for user info tied
 * to the client address. A KShield session is initialised first and started only when user info
 * comes back. The returned username becomes the principal, and null means the request is not
 * authenticated.
 */
package cz.drabevex.kshield.integration.filr;

import com.bradmcevoy.http.Auth;
import com.bradmcevoy.http.AuthenticationHandler;
import com.bradmcevoy.http.Request;
import com.bradmcevoy.http.Resource;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kablink.teaming.asmodule.bridge.BridgeClient;

public class KShieldWebDavAuthHandler implements AuthenticationHandler
{
	@Override
	public boolean supports(Resource r, Request request)
	{
		Auth auth = request.getAuthorization();
		// Only requests that carry authorization data are claimed by this handler.
		if (auth == null)
			return false;
		return true;
	}

	@Override
	public Object authenticate(Resource resource, Request request)
	{
		log.debug("authenticate res: " + resource);
		// Init comes before the lookup, and start follows only after user info is found.
		KShieldContext.initKShieldSession();
		try
		{
			UserInfo info = (UserInfo)BridgeClient.invokeBeanWithoutContext("kshieldAuthenticationService", "createUserInfo", new Class[] { String.class },
					new Object[] { request.getRemoteAddr() });
			if (info == null)
				return null;

			KShieldContext.startKShieldSession();
			return info.getUsername();
		}
		catch (Exception e)
		{
			// Any bridge or lookup failure is logged and treated as no authentication.
			log.warn("kshield authentication failed", e);
			return null;
		}
	}

	@Override
	public String getChallenge(Resource resource, Request request)
	{
		return "KShield realm=\"" + resource.getRealm() + "\"";
	}

	@Override
	public boolean isCompatible(Resource resource)
	{
		return true;
	}

	private static final Log log = LogFactory.getLog(KShieldWebDavAuthHandler.class);
}
