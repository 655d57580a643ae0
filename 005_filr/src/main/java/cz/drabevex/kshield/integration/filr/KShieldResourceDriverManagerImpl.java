/*
 * Chooses how file operations open sessions on resource drivers. A KShield sign-in is recognised
 * either from an active KShield session or from a pre-authenticated login whose decrypted password
 * ends with the KShield marker. For such a sign-in, an ACL resource driver is opened in proxy mode
 * with the account and password from the driver's configuration. Any other case, or any driver
 * that is not an ACL driver, uses the inherited session handling.
 */
package cz.drabevex.kshield.integration.filr;

import com.novell.teaming.fi.connection.impl.ResourceDriverManagerImpl;

import cz.drabevex.kshield.integration.KShieldContext;

import org.kablink.teaming.UncheckedIOException;
import org.kablink.teaming.context.request.RequestContextHolder;
import org.kablink.teaming.domain.DefinableEntity;
import org.kablink.teaming.domain.ResourceDriverConfig;
import org.kablink.teaming.domain.User;
import org.kablink.teaming.fi.FIException;
import org.kablink.teaming.fi.connection.ResourceDriver;
import org.kablink.teaming.fi.connection.ResourceDriverManager;
import org.kablink.teaming.fi.connection.ResourceSession;
import org.kablink.teaming.fi.connection.acl.AclResourceDriver;
import org.kablink.teaming.util.encrypt.EncryptUtil;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class KShieldResourceDriverManagerImpl extends ResourceDriverManagerImpl
{
	@Override
	@SuppressWarnings("unchecked")
	public ResourceSession getSession(@SuppressWarnings("rawtypes") ResourceDriver driver, ResourceDriverManager.FileOperation fileOperation, DefinableEntity... entities) throws FIException, UncheckedIOException
	{
		// unwrap the user credentials to detect a kshield login; a local password may end with
		// the marker too, so only a pre-authenticated sign-in counts
		User user = RequestContextHolder.getRequestContext().getUser();
		final boolean isKShieldCred;
		if (user != null)
		{
			String decryptedPassword = EncryptUtil.decryptPasswordForMatching(user);
			isKShieldCred = SecurityContextHolder.getContext().getAuthentication() instanceof PreAuthenticatedAuthenticationToken
					&& decryptedPassword.endsWith(":kshield");
		}
		else
		{
			if (logger.isDebugEnabled())
				logger.debug("Cannot find kshield credentials - fallback to user mode");
			// With no user in the request context, only an active KShield session can choose proxy
			// mode.
			isKShieldCred = false;
		}

		// check if proxy mode is needed
		if ((KShieldContext.isKShieldSession() || isKShieldCred) && driver instanceof AclResourceDriver)
		{
			AclResourceDriver adriver = (AclResourceDriver)driver;
			ResourceDriverConfig config = adriver.getConfig();
			if (logger.isDebugEnabled())
				logger.debug("Opening session on ACL resource driver '" + adriver.getName() + "' using proxy account '" + config.getAccountName() + "'");
			// Opens the session with the configured proxy account and password instead of the
			// signed-in user's credentials.
			return adriver.openSessionProxyMode(config.getAccountName(), config.getPassword());
		}
		else
			return super.getSession(driver, fileOperation, entities);
	}
}
