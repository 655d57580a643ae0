package cz.drabevex.kshield.client;

/**
 * The level of details returned from KShield, sent by its name
 */
public enum ResponseLevel {
    /** User identity, authentication type, connector, hardware token flags and attributes */
    BASIC,
    /** Also the authentication method, client, hardware token switching and client info */
    EXTENDED
}
