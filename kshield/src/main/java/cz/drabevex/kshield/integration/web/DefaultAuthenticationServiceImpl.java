package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DefaultAuthenticationServiceImpl extends SimpleAuthenticationServiceImpl implements ServletAuthenticationService, InitializingBean {

	/**
	 * Creates a new authentication service using the URL of KeyShield SSO server.
	 * (The interface of KeyShield SSO server must be accessible from the application server 
	 * which runs this code.)  
	 * 
	 * @param url URL of KeyShield SSO server
	 */
	public DefaultAuthenticationServiceImpl(String url) {
		super(url);
	}

	@Override
	public boolean authenticate(HttpServletRequest request) {
		// A null address skips the lookup but still closes the session below.
		String ipAddr = getClientIpAddress(request);
		UserInfo userInfo;

		if (ipAddr != null) {
			userInfo = createUserInfo(ipAddr);		
			// A user found but rejected by doAuthentication leaves the session started by
			// createUserInfo; the close below resets it.
			if (userInfo != null && doAuthentication(request, userInfo)) {
				// The principal is stored in the HTTP session, creating one if needed, so it lasts
				// beyond this request.
				request.getSession().setAttribute("__KSHIELD_PRINCIPAL__", userInfo);

				return true;
			}
		}

		KShieldContext.closeKShieldSession();

		return false;
	}
	
	/**
	 * The method tries to get the IP address of the client using the request passed to authenticate() method
	 * and return it back to the caller.
	 */
	private String getClientIpAddress(HttpServletRequest request) {
		try {
			// Parses the remote address and normalizes it to its textual form; an unparseable
			// value is logged and gives null.
			return InetAddress.getByName(request.getRemoteAddr()).getHostAddress();
		} catch (UnknownHostException e) {
			log.error("Cannot determine client ip address from remoteAddr: " + request.getRemoteAddr(), e);
		}
		
		return null;
	}

	/**
	 * Override if something has to be done after creating the {@link UserInfo} instance.
	 * 
	 * <p>Returns <tt>true</tt> by default.</p>
	 *
	 * @param request 
	 * @param userInfo Non-null instance of UserInfo.
	 * @return <tt>true</tt> if authentication was succeeded or <tt>false</tt> otherwise.
	 */
	protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
		return (userInfo != null);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Skips init when it already ran, for example through @PostConstruct, so the client is not
		// built twice.
		if (client == null) {
			// client not initialized yet, call init()
			init();
		}		
	}
	
	private static final Log log = LogFactory.getLog(DefaultAuthenticationServiceImpl.class);
}
