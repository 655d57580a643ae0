/*
 * Protected-password login with KeyShield single sign-on in front. It asks the KeyShield server
 * who is logged on from the client's remote IP. If that user exists in a user store, the first
 * such principal is accepted without a form. Otherwise ProtectedPasswordClass's normal login runs.
 * No connector-ID filtering is applied.
 */
package cz.drabevex.kshield.integration.netiq;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.authentication.local.ProtectedPasswordClass;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.logging.NIDPLog;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class KShieldProtectedPasswordClass extends ProtectedPasswordClass {

	final String kshieldUrl;
	final String apiKey;
	final String usernameAttribute;

	public KShieldProtectedPasswordClass(Properties props, ArrayList<UserAuthority> uStores) {
		super(props, uStores);
		kshieldUrl = KShieldAuth.getKShieldUrl(props);
		apiKey = KShieldAuth.getKShieldApiKey(props); 
		usernameAttribute = KShieldAuth.getKShieldUsernameAttribute(props);
	}

	public String getType() {
		return "ProtectedPassword";
	}

	@Override
	@SuppressWarnings("deprecation")
	protected int doAuthenticate() {
		// Returns 0 at once on a KeyShield match; otherwise the inherited protected-password flow
		// decides the result.
		if (kshieldAuthenticated()) {
			return 0;
		}
		return super.doAuthenticate();
	}
	
	/**
	 * Failures to reach the server and malformed URLs are logged and reported as false, so the
	 * regular login still runs.
	 */
	private boolean kshieldAuthenticated() {
		try {
			KShieldClient kshieldClient = createKShieldClient();
			// The remote address the container reports is the only lookup key, and the configured
			// attribute asks the server for the username.
			UserInfo userInfo = kshieldClient.getUserByIP(m_Request.getRemoteAddr(), usernameAttribute);
			if (userInfo == null) {
				return false;
			}
			return checkUserPrincipal(userInfo);
		} catch (KShieldClientException e) {
			NIDPLog.logAppWarning("Cannot retrieve user data from KeyShield SSO Server ["+e.getMessage()+"]");
			return false;
		} catch (IllegalArgumentException e) {
			NIDPLog.logAppWarning("Invalid KeyShield SSO Server url format ["+e.getMessage()+"]");
			return false;
		}
	}

    /**
     * A new KShieldClient with its own DefaultHttpClient is made per attempt, with a one-element
     * or an empty attribute array.
     */
    protected KShieldClient createKShieldClient() {
		if (usernameAttribute != null) {
			return new KShieldClient(kshieldUrl, apiKey, new DefaultHttpClient(), new String[] { usernameAttribute });
		} else {
			return new KShieldClient(kshieldUrl, apiKey, new DefaultHttpClient(), new String[0]);
		}
	}

	@SuppressWarnings("deprecation")
	private boolean checkUserPrincipal(UserInfo userInfo) {
		String username = userInfo.getUsername();
		NIDPPrincipal[] principals = findPrincipals(username);
		if (principals != null && principals.length > 0) {
			NIDPPrincipal principal = principals[0];
			setPrincipal(principal);
			setUserId(username);
			log.info("Authenticating user '"+username+"', principal="+principal);
			return true;
		} else {
			log.warn("Cannot find user '"+username+"'");		
		}
		return false;
	}
	

	private final static Log log = LogFactory.getLog(KShieldProtectedPasswordClass.class);
}
