/*
 * Fans each service call out to an ordered list of AuthenticationService instances. Lookups and
 * authentication stop at the first service that succeeds, so list order sets priority, while
 * lifecycle calls, checks and messages reach every service in list order.
 */
package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.client.ClientMessage;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.ServletAuthenticationService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Implementation of AuthenticationService that delegates calls to several instances of that interface.
 */
public class DelegatingAuthenticationServiceImpl implements ServletAuthenticationService {

	private final List<ServletAuthenticationService> services;
	
	public DelegatingAuthenticationServiceImpl(List<ServletAuthenticationService> services) {
		// Null or empty lists are refused, so each loop below visits at least one service.
		if (services == null || services.size() == 0) {
			throw new IllegalArgumentException("Please provide valid list of KeyShield SSO AuthenticationService instances");
		}
		
		this.services = services;
	}

	@Override
	public void init() {
		for (ServletAuthenticationService service : services) {
			service.init();
		}		
	}

	@Override
	public boolean authenticate(HttpServletRequest request) {
		for (ServletAuthenticationService service : services) {
			// Later services see the request only when every earlier one returned false.
			if (service.authenticate(request)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public UserInfo createUserInfo(String ipAddr) {
		for (ServletAuthenticationService service : services) {
			UserInfo userInfo = service.createUserInfo(ipAddr);
			if (userInfo != null) {
				return userInfo;
			}
		}
		
		return null;
	}

	@Override
	public void destroy() {
		for (ServletAuthenticationService service : services) {
			service.destroy();
		}
	}

	@Override
	public void checkService() throws KShieldClientException {
		for (ServletAuthenticationService service : services) {
			// An exception from one service propagates at once and skips the remaining services;
			// the same holds for init, destroy and message sending.
			service.checkService();
		}
	}

	@Override
	public void sendClientMessage(String from, String to, String message) throws KShieldClientException {
		// Builds one ClientMessage and reuses the other overload.
		sendClientMessage(new ClientMessage(from, to, message));
	}

	@Override
	public void sendClientMessage(ClientMessage msg) throws KShieldClientException {
		for (ServletAuthenticationService service : services) {
			service.sendClientMessage(msg);
		}
	}

}
