/*
 * Looks up the user at one IP address on the server named by the kshield.url system property,
 * using the deprecated static helper, and prints the result.
 */
package cz.drabevex.kshield.example;

import cz.drabevex.kshield.client.KShieldClient;

public class KShieldClientDemo {

	public static void main(String[] args) {

		// KShield server URL
		String serverURL = System.getProperty("kshield.url", "http://192.168.0.42:8485");
		
		String ipAddress = "192.168.100.42";
		
		// Uses the cn attribute. Null covers both no user and any logged client or URL error.
		String username = KShieldClient.getUsernameByIP(serverURL, ipAddress);
		
		if (username != null) {
			// do something with user
			System.out.print("authenticated user: " + username);
		} else {
			System.out.print("No user authenticated at: " + ipAddress);
		}
		
	}
	
}
