/*
 * Adapts the GroupWise authenticator base class as a helper for the KeyShield service rather than
 * a working authenticator: its authentication and capability methods do no work, and it exists to
 * expose the base class's SOAP server settings and address-book entry creation to that service.
 */
package cz.drabevex.kshield.integration.retain;

import com.gwava.address.sync.GWSoapServer;
import com.gwava.authenticate.AuthenticationMethod;
import com.gwava.authenticate.AuthenticationParams;
import com.gwava.authenticate.AuthenticationResult;
import com.gwava.authenticate.gw.AbstractGroupWiseAuthenticator;
import com.gwava.authenticate.holders.AuthenticationSessionHolder;
import com.gwava.exceptions.RetainServerException;

public class GWHelper extends AbstractGroupWiseAuthenticator {

	public GWHelper(AuthenticationSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	@Override
	public AuthenticationResult authenticate(
			AuthenticationParams authenticationparams) {
		return null;
	}

	@Override
	public boolean hasCapability(AuthenticationMethod.AuthenticatorCapability authenticatorcapability) {
		return false;
	}

	/**
	 * Returns the inherited soap field, which supplies the trusted-application name, key and SSL
	 * flag used to open the SOAP client.
	 */
	public GWSoapServer getGWSoapServer() {
		return soap;
	}
	
	/**
	 * Redeclared public and only delegates, so the authentication service in this package can call
	 * it on a helper instance.
	 */
	@Override
	public String createEntryIfNotInAddressBook(String applicationUUID,
			String mailbox, String name) throws RetainServerException {
		return super.createEntryIfNotInAddressBook(applicationUUID, mailbox, name);
	}

}
