/*
 * Completes KeyShield single sign-on for a Retain web session once the inherited check has
 * accepted the request. It reads the user's GroupWise attributes from LDAP by DN and logs into
 * GroupWise over SOAP as that mailbox with trusted-application credentials. It then ensures an
 * address-book entry and a local account exist, and writes session tokens, an audit record, a
 * licence attribute and the user's auth method. doAuthentication drives the whole path and opens
 * both the LDAP connection and the SOAP client, and its finally block releases them. Any exception
 * raised after LDAP is found enabled is logged and turns into a false result.
 */
package cz.drabevex.kshield.integration.retain;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.authenticate.AuthenticationResult;
import com.gwava.authenticate.Authenticator;
import com.gwava.authenticate.LockoutManager;
import com.gwava.authenticate.ProxyObject;
import com.gwava.authenticate.gw.GroupWiseProxy;
import com.gwava.authenticate.holders.InteractiveSessionHolder;
import com.gwava.authenticate.ldap.LDAPParams;
import com.gwava.caching.UserAuthenticatorCache;
import com.gwava.cfg.AppController;
import com.gwava.cfg.dao.RetainConfigDataAccessException;
import com.gwava.cfg.dao.hibernate.UserDaoImpl;
import com.gwava.cfg.dao.hibernate.UserPropertyDaoImpl;
import com.gwava.cfg.dao.interfaces.DbManagerSpringImpl;
import com.gwava.cfg.model.User;
import com.gwava.cfg.model.UserProperty;
import com.gwava.cfg.model.UserUID;
import com.gwava.cfg.model.enumerator.UIDTypes;
import com.gwava.dao.AuditProperty;
import com.gwava.exceptions.RetainServerException;
import com.gwava.gweasysoap.GWSoapAPIException;
import com.gwava.gweasysoap.GWSoapClient;
import com.gwava.gweasysoap.GWSoapConnection;
import com.gwava.licensing.LicenseUtil;
import com.gwava.utils.AuditUtils;
import com.gwava.utils.Codecs;
import com.gwava.utils.Service;
import com.gwava.utils.SessionPropertyManager;
import com.gwava.utils.SessionToken;
import com.maintainet.cfg.ASConfig;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ietf.ldap.LDAPAttribute;
import org.ietf.ldap.LDAPAttributeSet;
import org.ietf.ldap.LDAPAuthHandler;
import org.ietf.ldap.LDAPAuthProvider;
import org.ietf.ldap.LDAPConnection;
import org.ietf.ldap.LDAPConstraints;
import org.ietf.ldap.LDAPEntry;
import org.ietf.ldap.LDAPException;
import org.ietf.ldap.LDAPSocketFactory;

public class KShieldRetainAuthenticationService extends
		DefaultAuthenticationServiceImpl {

	public KShieldRetainAuthenticationService(String url) {
		super(url);
	}

	/**
	 * Returns true only when the base check passes, LDAP is enabled, the LDAP entry yields DN,
	 * GUID and a mailbox, and checkOrCreateAccount accepts the lower-cased mailbox; every other
	 * path ends in false.
	 */
	@Override
	protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
		if (super.doAuthentication(request, userInfo)) {
			final String userDn = userInfo.getUserID();
			if (log.isDebugEnabled()) {
				log.debug("Authenticating KeyShield SSO User: DN=" + userDn);
			}
			LDAPParams lp = AppController.getInstance().getLDAPParams();
			if (lp.isLDAPEnabled()) {
				LDAPConnection conn = null;
				GWSoapClient currentGWSC = null;
				try {
					conn = ldapConnect(lp);
					GWUser user = loadGWUser(userDn, conn);
					if (log.isDebugEnabled()) {
						log.debug("Loaded user: " + user);
					}
					// getMailbox reads nGWObjectID, so writing that field is how the SSO username
					// becomes the fallback mailbox; it runs before isValid, so the fallback counts
					// toward validity.
					if (user.getMailbox() == null) {
						user.nGWObjectID = userInfo.getUsername();
						if (log.isDebugEnabled()) {
							log.debug("Setting user mailbox to: " + user.getMailbox());
						}
					}
					
					// Valid needs DN, GUID and mailbox; GUID is only set when the binary GUID
					// attribute has a first value.
					if (!user.isValid()) {
						return false;
					}
					HttpSession session = request.getSession();
					
					// The helper is bound to this request's session, and its SOAP server settings
					// feed initGWSoapClient.
					GWHelper gwHelper = new GWHelper(new InteractiveSessionHolder(request));
					
					currentGWSC = initGWSoapClient(user, gwHelper);
					
					Vector<ProxyObject> userProxy;
					// With proxy support off, an empty list is passed on so the
					// AuthenticationResult still gets a non-null proxy list.
					if(gwHelper.isProxyEnabled()){
						userProxy = new GroupWiseProxy(session, currentGWSC.getEasySoap()).generateProxyList();
					} else {
						userProxy = new Vector<ProxyObject>();
					}
					String applicationUUID = currentGWSC.getConnectedUuid();
					// The internal UUID from the address book is used both for account creation
					// and for the session's AuthenticationResult; if it is empty, no new account
					// can be created.
					String internalUUID = gwHelper.createEntryIfNotInAddressBook(applicationUUID, user.getMailbox(), currentGWSC.getConnectedUserName());
					
					// The lower-cased mailbox is the key for the permitted-account, user-table and
					// lockout checks, while the original case goes into tokens and the
					// AuthenticationResult.
					String mailboxInLowerCase = user.getMailbox().toLowerCase();
					boolean validAccount = checkOrCreateAccount(userDn, internalUUID, mailboxInLowerCase);
					if(!validAccount) {
						return false;
					}
					createRetainAuthentication(request, userDn, session, user,
							userProxy, applicationUUID, internalUUID);
					return true;
				} catch (LDAPException e) {
					log.error("LDAP error", e);
				} catch (RetainServerException e) {
					log.error("Retain Server error", e);
				} catch (GWSoapAPIException e) {
					log.error("GW Soap error", e);
				} catch (Exception e) {
					log.error("error", e);
				} finally {
					// Both closers accept null, so this cleanup works whether the failure came
					// before or after the connection and client were created.
					closeLdap(conn);
					closeGWSoap(currentGWSC);
				}
				return false;
			} else {
				log.warn("LDAP is disabled!");
			}
		}
		return false;
	}

	private void closeLdap(LDAPConnection conn) {
		if (conn != null) {
			try {
				conn.disconnect();
			} catch (LDAPException e) {
				log.error("Error while disconnecting LDAP connection", e);
			}
		}
	}

	/**
	 * Reads only the listed attributes of the entry at exactly this DN; a missing entry surfaces
	 * as an LDAPException in the caller.
	 */
	private GWUser loadGWUser(final String userDn, LDAPConnection conn)
			throws LDAPException {
		String[] attribFilter = new String[] { "GUID", "mail", "nGWObjectID",
				"nGWVisibility", "nGWPostOffice", "nGWGroupWiseID", "givenName", };
		LDAPEntry entry = conn.read(userDn, attribFilter);
		return createGWUser(entry);
	}

	private GWSoapClient initGWSoapClient(GWUser user, GWHelper gwHelper)
			throws GWSoapAPIException {
		// The first two SOAP parameters derived from the mailbox become the connection's leading
		// arguments, and the login uses the trusted-application name and key instead of a user
		// password.
		String[] soapParams = Authenticator.getSoapParams(user.getMailbox());
		GWSoapServer gwSoap = gwHelper.getGWSoapServer();
		return new GWSoapClient(new GWSoapConnection(soapParams[0],
				soapParams[1], gwSoap.getTAName(), user.getMailbox(),
				gwSoap.getTAKey(), gwSoap.isSsl(), null));
	}

	/**
	 * Checks run in a fixed order: a not-permitted mailbox is rejected even if it exists; a
	 * missing user is created only when new accounts are allowed and internalUUID is non-empty; an
	 * expired user is rejected; lockout is consulted only for existing, unexpired users. Example:
	 * "jdoe" absent from the table with new accounts allowed gives true after creation, but the
	 * same case with an empty internalUUID gives false.
	 */
	private boolean checkOrCreateAccount(final String userDn,
			String internalUUID, String mailboxInLowerCase) {
		Authenticator.UserExists userExists = Authenticator
				.userDefinedInUserTable(mailboxInLowerCase);
		
		boolean valid;
		
		if (UserAuthenticatorCache.inAccountsNotPermitted(mailboxInLowerCase)) {
			if (log.isDebugEnabled()) {
				log.debug("user is not permitted by configuration: " + mailboxInLowerCase);
			}
			valid = false;
		} else if (userExists == Authenticator.UserExists.NO) {
			if (AppController.getInstance().isNewAccountsAllowed()
					&& Service.hasLength(internalUUID)) {
				if (log.isDebugEnabled()) {
					log.debug("creating new user: " + mailboxInLowerCase);
				}
				createNewUser(internalUUID, mailboxInLowerCase);
				if (log.isDebugEnabled()) {
					log.debug("user has been created: " + mailboxInLowerCase);
				}
				valid = true;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("user doesn't exist and user creation is disabled");
				}
				valid = false;
			}
		} else if (userExists == Authenticator.UserExists.EXPIRED) {
			if (log.isDebugEnabled()) {
				log.debug("user account is expired: " + userDn);
			}
			valid = false;
		} else if (LockoutManager.getInstance().isLocked(mailboxInLowerCase)) {
			if (log.isDebugEnabled()) {
				log.debug("user account is locked: " + userDn);
			}
			valid = false;
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * Tokens are initialised before the session is marked logged in. The licence check runs after
	 * that, so an expired base licence invalidates the just-populated session. The AuthMethod
	 * property is written last.
	 */
	private void createRetainAuthentication(HttpServletRequest request,
			final String userDn, HttpSession session, GWUser user, Vector<ProxyObject> userProxy, String applicationUUID, String internalUUID) {
		String mailboxInLowerCase = user.getMailbox().toLowerCase();
		
		AuthenticationResult authResult = new AuthenticationResult(true, userProxy, internalUUID, user.getMailbox(), applicationUUID, Authenticator.Methods.ldap);

		SessionToken.initTokens(session, user.getMailbox(), authResult);
		SessionToken.setLoggedIn(session, mailboxInLowerCase);
		// A null reason means the audit entry carries no comment property; the login is always
		// recorded as successful here.
		auditAuthentication(request.getRemoteAddr(), null, internalUUID, mailboxInLowerCase);
		checkLicense(session);
		saveLdapAuthenticationMethodToUser(mailboxInLowerCase);
		if (log.isDebugEnabled()) {
			log.debug("Authentication created for: DN=" + userDn);
		}
	}

	/**
	 * Each string attribute takes its first value or null, while GUID is binary and is hex-encoded
	 * from its first byte value.
	 */
	private GWUser createGWUser(LDAPEntry entry) {
		GWUser res = new GWUser();
		res.dn = entry.getDN();
		LDAPAttributeSet attributeSet = entry.getAttributeSet();

		res.nGWObjectID = getFirstItem(attributeSet, "nGWObjectID");
		res.nGWGroupWiseID = getFirstItem(attributeSet, "nGWGroupWiseID");
		res.nGWPostOffice = getFirstItem(attributeSet, "nGWPostOffice");
		res.mail = getFirstItem(attributeSet, "mail");
		res.nGWVisibility = getFirstItem(attributeSet, "nGWVisibility");
		res.givenName = getFirstItem(attributeSet, "givenName");

		LDAPAttribute guidAttribute = attributeSet.getAttribute("GUID");

		if (guidAttribute != null) {
			byte[][] guidValues = guidAttribute.getByteValueArray();
			if (guidValues[0] != null) {
				res.GUID = Codecs.encodeHex(guidValues[0]);
			}
		}
		return res;
	}

	/**
	 * Stores AuthMethod=ldap on the user row found by lower-cased mailbox. A missing row only logs
	 * a warning, and data-access errors are logged rather than thrown, so the login still
	 * succeeds.
	 */
	private void saveLdapAuthenticationMethodToUser(String mailboxInLowerCase) {
		try {
			UserPropertyDaoImpl dao = DbManagerSpringImpl.getInstance()
					.getUserPropertyDao();
			UserDaoImpl userDao = DbManagerSpringImpl.getInstance().getUserDao();
			User user = userDao.getByNaturalId(mailboxInLowerCase);
			if (user != null) {
				UserProperty property = new UserProperty(user, "AuthMethod",
						"ldap");
				dao.save(property);
			} else {
				log.warn("Can't find user with mailbox '" + mailboxInLowerCase
						+ "'");
			}
		} catch (RetainConfigDataAccessException e) {
			log.error("Can't set AuthMethod property", e);
		}
	}

	/**
	 * Logout errors are discarded so that cleanup in doAuthentication's finally block cannot
	 * replace its result with an exception.
	 */
	private void closeGWSoap(GWSoapClient currentGWSC) {
		if (currentGWSC != null) {
			try {
				currentGWSC.logout();
			} catch (GWSoapAPIException e) {
			}
		}
	}

	/**
	 * Saves a user row keyed by the lower-cased mailbox with canExpire 0 and zero login and expiry
	 * times. It then adds the mailbox to the "default" group and registers internalUID as its
	 * primary UID with subtype 0.
	 */
	private void createNewUser(String internalUID, String mailboxInLowerCase) {
		User user = new User();
		user.setUserId(mailboxInLowerCase);
		user.setCanExpire(0);
		user.setLastLoginTime(0L);
		user.setExpireTime(0L);
		UserDaoImpl dao = DbManagerSpringImpl.getInstance().getUserDao();
		dao.save(user);
		
		SessionPropertyManager.updateGroup("default", mailboxInLowerCase);
		UserUID u = new UserUID();
		u.setUid(internalUID);
		u.setUserName(mailboxInLowerCase);
		u.setUidType(UIDTypes.primary.ordinal());
		u.setUidSubType(0);
		SessionPropertyManager.updateUID(u);
	}

	/**
	 * Reloads configuration before reading licence state, then either invalidates the session or
	 * stores the remaining base seconds as a string session attribute "retain.license".
	 */
	private void checkLicense(HttpSession session) {
		ASConfig.reloadCfg();
		if (LicenseUtil.baseExpired()) {
			session.invalidate();
		} else {
			SessionToken.putSessionAttribute(session, "retain.license",
					LicenseUtil.getRemainingBaseSeconds() + "");
		}
	}

	/**
	 * Binds with the admin DN and password from the LDAP settings, not with the user's
	 * credentials, and returns a bound connection that the caller must disconnect.
	 */
	public LDAPConnection ldapConnect(LDAPParams params) throws LDAPException {
		boolean ssl = params.isSsl();
		String host = params.getHost();

		int port = params.getPort();
		LDAPConnection ld;

		if (ssl) {
			log.debug("LDAP SSL enabled");
			ld = new LDAPConnection(createSslSocketFactory());
		} else {
			ld = new LDAPConnection();
		}

		// Referrals are followed with the same admin credentials through LDAPAuthHandlerImpl.
		LDAPConstraints constraints = new LDAPConstraints();
		constraints.setReferralHandler(new LDAPAuthHandlerImpl(params
				.getAdminDN(), params.getAdminPass()));
		ld.setConstraints(constraints);
		if (log.isDebugEnabled()) {
			log.debug("LDAP connect(host=" + host + " port=" + port
					+ " adminDN=" + params.getAdminDN() + ")");
		}
		ld.connect(host, port);
		try {
			// LDAP protocol version 3
			ld.bind(3, params.getAdminDN(), params
					.getAdminPass().getBytes(Charset.forName("utf-8")));
		} catch (LDAPException e) {
			// the caller gets no connection to close
			closeLdap(ld);
			throw e;
		}
		return ld;
	}

	/**
	 * The "LDAPS" endpoint identification makes the TLS handshake check the server certificate
	 * against the host name; trust comes from the JVM default SSL socket factory.
	 */
	private static LDAPSocketFactory createSslSocketFactory() {
		return new LDAPSocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
				SSLParameters sslParams = socket.getSSLParameters();
				sslParams.setEndpointIdentificationAlgorithm("LDAPS");
				socket.setSSLParameters(sslParams);
				return socket;
			}
		};
	}

	/**
	 * Hands out the same DN and password for any referred host and port; the password is encoded
	 * to UTF-8 once, in the constructor.
	 */
	private static final class LDAPAuthHandlerImpl implements LDAPAuthHandler {

		private final String dn;
		private final byte[] passwd;

		@Override
		public LDAPAuthProvider getAuthProvider(String host, int port) {
			return new LDAPAuthProvider(dn, passwd);
		}

		public LDAPAuthHandlerImpl(String dn, String password) {
			this.dn = dn;
			this.passwd = password.getBytes(Charset.forName("UTF-8"));
		}
	}

	/**
	 * Mutable holder filled by createGWUser, where nGWObjectID doubles as the mailbox and may be
	 * overwritten by the SSO username fallback.
	 */
	class GWUser {
		String dn;
		String GUID;
		String nGWObjectID;
		String mail;
		String nGWVisibility;
		String nGWPostOffice;
		String nGWGroupWiseID;
		String givenName;

		boolean isValid() {
			return (dn != null && GUID != null && nGWObjectID != null);
		}

		String getMailbox() {
			return nGWObjectID;
		}

		@Override
		public String toString() {
			return "DN=" + dn + " GUID=" + GUID + " nGWObjectID="
					+ nGWObjectID + " nGWVisibility=" + nGWVisibility
					+ " nGWPostOffice=" + nGWPostOffice + " nGWGroupWiseID="
					+ nGWGroupWiseID + " givenName=" + givenName;
		}

	}

	/**
	 * Returns only the first value of a multi-valued attribute, and null when the attribute is
	 * absent or has no values.
	 */
	private String getFirstItem(LDAPAttributeSet attributeSet,
			String attribName) {
		LDAPAttribute attribute = attributeSet.getAttribute(attribName);
		if (attribute == null) {
			return null;
		}
		String[] values = attribute.getStringValueArray();
		if (values == null || values.length == 0) {
			return null;
		}
		return values[0];
	}
	
	/**
	 * Always audits a successful login. A non-null reason is attached as a single "comment"
	 * property, and a null reason passes a null property set.
	 */
	private static void auditAuthentication(String remoteAddr, String reason, String internalUID, String mailbox) {
		Set<AuditProperty> apSet = null;
		if (reason != null) {
			apSet = new HashSet<AuditProperty>();
			AuditProperty auditProperty = new AuditProperty("comment", reason, 2, 0);
			apSet.add(auditProperty);
		}
		AuditUtils.auditLogin(remoteAddr, true, mailbox, internalUID, apSet);
	}

	private static final Log log = LogFactory.getLog(KShieldRetainAuthenticationService.class);
}
