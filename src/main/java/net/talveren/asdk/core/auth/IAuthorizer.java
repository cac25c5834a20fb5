package net.talveren.asdk.core.auth;

/**
 * Holds the OAuth access token the SDK signs its requests with.
 */
public interface IAuthorizer {
    public void setTokenWithSecret(String token, String secret);
}
