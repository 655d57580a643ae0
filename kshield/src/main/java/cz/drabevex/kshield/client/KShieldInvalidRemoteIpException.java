package cz.drabevex.kshield.client;

/**
 * The KeyShield SSO server answered for another IP address than the requested one
 */
public class KShieldInvalidRemoteIpException extends KShieldClientException {

    private static final long serialVersionUID = 1L;

    /**
     * Arguments come requested first, returned second, while the message names the returned
     * address first.
     */
    public KShieldInvalidRemoteIpException(String requestedIp, String returnedIp) {
        super("KeyShield SSO server returned user for IP address " + returnedIp
                + " instead of the requested " + requestedIp);
    }
}
