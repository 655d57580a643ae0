/*
 * Replaces Filr's user-mode file sessions with proxy-account sessions when the current user signed
 * in through K-Shield. A user counts as K-Shield when the thread's KShieldContext marks a K-Shield
 * session, or when Spring Security holds a pre-authenticated token and the user's decrypted or
 * stored password ends with ":kshield". openSessionUserMode and getSession for ACL drivers both
 * make this check. Drivers implementing AuthSupport and non-ACL drivers use the inherited session
 * handling. Proxy sessions authenticate with the account name and password from the driver's own
 * config.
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
import org.kablink.teaming.fi.auth.AuthSupport;
import org.kablink.teaming.fi.connection.ResourceDriver;
import org.kablink.teaming.fi.connection.ResourceDriverManager;
import org.kablink.teaming.fi.connection.ResourceSession;
import org.kablink.teaming.fi.connection.acl.AclItemPrincipalMappingException;
import org.kablink.teaming.fi.connection.acl.AclResourceDriver;
import org.kablink.teaming.fi.connection.acl.AclResourceSession;
import org.kablink.teaming.util.encrypt.EncryptUtil;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class KShieldResourceDriverManagerImpl extends ResourceDriverManagerImpl {
	
	@Override
	public AclResourceSession openSessionUserMode(AclResourceDriver driver) throws AclItemPrincipalMappingException {
		// Requires a request context on the thread; its user may be null, which isKShieldCred
		// treats as not K-Shield.
		User currentUser = RequestContextHolder.getRequestContext().getUser();
		if (isKShieldAuthenticated(currentUser))
			return getProxySession(driver);
		else
			return super.openSessionUserMode(driver);
	}
	
	/**
	 * Checks kshield flag stored in kshield context and, if not present, in
	 * provided user object.
	 * 
	 * @see KShieldContext
	 * @param user
	 *            user object to test
	 * @return true if kshield context is present or the pre-authenticated user's
	 *         password is marked as kshield authenticated
	 */
	private boolean isKShieldAuthenticated(User user) {
		return KShieldContext.isKShieldSession() || isKShieldCred(user);
	}

	/**
	 * Example: a decrypted password "pw:kshield" with a PreAuthenticatedAuthenticationToken in the
	 * security context gives true, but the same password after a form login gives false.
	 */
	private boolean isKShieldCred(User user) {
		boolean result = false;
		if (user != null) {
			String decPass = EncryptUtil.decryptPasswordForMatching(user);
			if (logger.isDebugEnabled()) {
				logger.debug("password: " + (user.getPassword() != null ? "[PROTECTED]" : "null"));
				logger.debug("decryptedPassword: " + (decPass != null ? "[PROTECTED]" : "null"));
			}
			// a local password may end with the marker too, so only a pre-authenticated sign-in counts
			result = SecurityContextHolder.getContext().getAuthentication() instanceof PreAuthenticatedAuthenticationToken
					&& ((decPass != null && decPass.endsWith(":kshield")) ||
						(user.getPassword() != null && user.getPassword().endsWith(":kshield")));
		} else {
			if (logger.isDebugEnabled())
				logger.debug("Cannot find kshield credentials - fallback to user mode");
		}
		return result;
	}

	/**
	 * The cast makes the compiler pick the private AclResourceDriver overload, not this method
	 * again.
	 */
	@Override
	public ResourceSession getSession(ResourceDriver driver, ResourceDriverManager.FileOperation fo, DefinableEntity[] entitiesToCheckPermissionOn) throws FIException, UncheckedIOException {
		ResourceSession session = null;
		if (driver instanceof AclResourceDriver) {
			session = getSession((AclResourceDriver) driver, fo, entitiesToCheckPermissionOn);
		} else {
			session = super.getSession(driver, fo, entitiesToCheckPermissionOn);
		}
		
		return session;
	}
	
	private ResourceSession getSession(AclResourceDriver driver, ResourceDriverManager.FileOperation fo, DefinableEntity[] entitiesToCheckPermissionOn) {
		ResourceSession res;
		// AuthSupport drivers keep the inherited session handling, even for K-Shield users.
		if (driver instanceof AuthSupport) {
			res = super.getSession(driver, fo, entitiesToCheckPermissionOn);
		} else {
			User currentUser = RequestContextHolder.getRequestContext().getUser();
			if (isKShieldAuthenticated(currentUser)) {
				res = getProxySession(driver);
				
			} else {
				res = super.getSession(driver, fo, entitiesToCheckPermissionOn);
			}
		}

		return res;
	}
	
	/**
	 * The session is opened with the proxy account from the driver config, not with the user's own
	 * credentials.
	 */
	private AclResourceSession getProxySession(AclResourceDriver driver) {
		ResourceDriverConfig config = driver.getConfig();
		
		if(logger.isDebugEnabled()) logger.debug("Opening session on ACL resource driver '" + driver.getName() + "' using proxy account '" + config.getAccountName() + "'");
		
		return driver.openSessionProxyMode(config.getAccountName(), config.getPassword(), null);
	}
}
