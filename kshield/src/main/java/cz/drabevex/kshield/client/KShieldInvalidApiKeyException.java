package cz.drabevex.kshield.client;

/**
 * The KeyShield SSO server refused the API key
 */
public class KShieldInvalidApiKeyException extends KShieldClientException {

    private static final long serialVersionUID = 1L;

    public KShieldInvalidApiKeyException(String apiKey) {
        super("KeyShield SSO server refused the API key: " + apiKey);
    }
}
