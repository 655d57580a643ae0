/*
 * Authentication method with its own login form and KeyShield single sign-on. On calls that follow
 * an earlier step, doAuthenticate first handles posted credentials: an LDAP query or user ID, plus
 * a password. It then asks the KeyShield server who is logged on from the client's IP and checks
 * the principals found against the connector map. If neither succeeds, it sets the login JSP as
 * the page to show. Settings are read once in the constructor.
 */
package cz.drabevex.kshield.integration.netiq;

import com.novell.nidp.NIDPPrincipal;
import com.novell.nidp.authentication.local.LocalAuthenticationClass;
import com.novell.nidp.authentication.local.PageToShow;
import com.novell.nidp.common.authority.PasswordExpiredException;
import com.novell.nidp.common.authority.PasswordExpiringException;
import com.novell.nidp.common.authority.UserAuthority;
import com.novell.nidp.logging.NIDPLog;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class SimpleKShieldClass extends LocalAuthenticationClass {

	final String kshieldUrl;
	final String apiKey;
	final String usernameAttribute;
	final Map<String, String> connectorMap;

	public SimpleKShieldClass(Properties props, ArrayList<UserAuthority> uStores) {
		super(props, uStores);
		kshieldUrl = KShieldAuth.getKShieldUrl(props);
		apiKey = KShieldAuth.getKShieldApiKey(props);
		usernameAttribute = KShieldAuth.getKShieldUsernameAttribute(props);
		connectorMap = KShieldAuth.getConnectorMap(props);
	}

	public String getType() {
		return "Other";
	}

	/**
	 * On the first call after a previous method, no form has been posted, so only KeyShield is
	 * tried. Later, a posted result other than 2 (success, or the 4 and 5 of an expiring or
	 * expired password) is returned at once. A 2 from a missing or wrong login still retries
	 * KeyShield before the form is shown again.
	 */
	protected int doAuthenticate() {
		if (!isFirstCallAfterPrevMethod()) {
			int status = handlePostedData();
			if (status != 2) {
				return status;
			}
		}
		if (!kshieldAuthenticated()) {
			return showLoginPage();
		}
		return 0;
	}

	/**
	 * A null user, client error or malformed URL all give false, which leads to the login page.
	 */
	private boolean kshieldAuthenticated() {
		try {
			KShieldClient kshieldClient = createKShieldClient();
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
     * Builds a new client per attempt with a one-element or empty attribute array.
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
			for (NIDPPrincipal principal: principals) {
				if (checkConnectorID(userInfo, principal)) {
					setPrincipal(principal);
					setUserId(username);
					log.info("Authenticating user '"+username+"', principal="+principal);
					return true;
				}
			}
			// Users were found, but none belongs to an authority mapped to the returned connector.
			log.warn("Returned connectorID '"+userInfo.getConnectorID()+"' does not match any user repository");
		} else {
			log.warn("Cannot find user '"+username+"'");		
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	private boolean checkConnectorID(UserInfo userInfo, NIDPPrincipal principal) {
		// With no mapping configured, every principal found passes.
		if (connectorMap == null || connectorMap.isEmpty()) {
			return true;
		}
		// Keys are stored lowercased, so the display name must be lowercased for the lookup. An
		// authority missing from the map always fails.
		String authority = principal.getAuthority().getDisplayName().toLowerCase();
		String connID = connectorMap.get(authority.toLowerCase());
		return connID != null && connID.equalsIgnoreCase(userInfo.getConnectorID());
	}

    private int showLoginPage() {
        // An absent or empty "JSP" property falls back to the "login" page.
        String jsp = getProperty("JSP");
        if ((jsp == null) || (jsp.length() == 0)) {
            jsp = "login";
        }

        m_PageToShow = new PageToShow(jsp);
        // The form posts back to the return URL when one exists, otherwise to the current request
        // URL. A target is added only when the authentication request carries one.
        m_PageToShow.addAttribute("url", (getReturnURL() != null ? getReturnURL() : m_Request.getRequestURL().toString()));
        if (getAuthnRequest() != null && getAuthnRequest().getTarget() != null) {
            m_PageToShow.addAttribute("target", getAuthnRequest().getTarget());
        }

        // 6 is the status returned together with m_PageToShow set to the login form.
        return 6;
    }

	// Handle the form posted data.
	@SuppressWarnings("deprecation")
	private int handlePostedData() {
		String id = m_Request.getParameter("Ecom_User_ID");
		String password = m_Request.getParameter("Ecom_Password");
		String ldapQuery = checkForQuery();

		try {
			if (ldapQuery != null) {
				if (authenticateWithQuery(ldapQuery, password)) {
					return 0;
				}
			} else {
				if ((id == null) || (id.length() == 0)) {
					return 2;
				}
	
				if (authenticateWithPassword(id, password)) {
					return 0;
				}
			}
		} catch (PasswordExpiringException pe) {
			return 4;
		} catch (PasswordExpiredException pe) {
			return 5;
		}
	
		m_Request.setAttribute("loginError", getUserErrorMsg());	
		return 2;
	}

	private final static Log log = LogFactory.getLog(SimpleKShieldClass.class);
}
