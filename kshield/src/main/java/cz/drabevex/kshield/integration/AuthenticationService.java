package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.ClientMessage;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

/**
 * Maps a client IP address to the user logged in there.
 */
public interface AuthenticationService {

	public void init();
	
	/**
	 * 
	 * @param ipAddr
	 * @return object representing user, or <code>null</code> in case of no one is logged in at the IP
	 */
	public UserInfo createUserInfo(String ipAddr);

	/** Releases what init created */
	public void destroy();

	/**
	 * Asks the KShield server once, so an unreachable server or a refused key shows.
	 * @throws KShieldClientException if the server does not answer well
	 */
	public void checkService() throws KShieldClientException;

	/** Sends a text message to the KShield client of a user */
	public void sendClientMessage(String from, String to, String message) throws KShieldClientException;

	/** Sends a text message to the KShield client of a user */
	public void sendClientMessage(ClientMessage msg) throws KShieldClientException;

}
