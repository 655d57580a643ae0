package cz.drabevex.kshield.client;

/**
 * Failure of a request to the KeyShield SSO server
 */
public class KShieldClientException extends Exception {

    /**
     * Fixed at 1, so serialized forms stay compatible only while the fields stay unchanged.
     */
    private static final long serialVersionUID = 1L;

    public KShieldClientException(String message) {
        super(message);
    }

    public KShieldClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public KShieldClientException(Throwable cause) {
        super(cause);
    }
}
