package cz.drabevex.kshield.integration;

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
	
}
