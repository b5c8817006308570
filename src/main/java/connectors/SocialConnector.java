package connectors;

/**
 * A sign-in provider session, as ApiRequests.connectSocial reads it: the type names the connector
 * class ("FacebookConnector", "MicrosoftConnector", …) and the access token holds the provider's
 * credentials (one token, or key and secret for Twitter).
 */
public interface SocialConnector {
    /**
     * Twitter gives the key then the secret. The other connectors give one token.
     */
    String[] getAccessToken();

    String getType();
}
