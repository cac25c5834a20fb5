package net.talveren.asdk.core.request;

/**
 * JSON requests to a full URL; see BaseClient for threads.
 */
public class JsonClient {

    /**
     * Unsigned.
     *
     * @param method 0 = GET, 1 = POST
     */
    public void http(String url, int method, String body, boolean sync, OnResponseCallback<String> listener) {
        BaseClient.execute(BaseClient.request(url, method, body), Constants.OAUTH_TYPE.NONE, sync, listener);
    }

    /**
     * Signed with the consumer key only (2-legged OAuth).
     */
    public void oauth2(String url, int method, String body, boolean sync, OnResponseCallback<String> listener) {
        BaseClient.execute(BaseClient.request(url, method, body), Constants.OAUTH_TYPE._2LEGGED, sync, listener);
    }
}
