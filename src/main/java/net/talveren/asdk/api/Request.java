/*
 * Builds one request to the server's REST API and hands it to BaseClient, which signs it with the
 * user's token and sends it, either blocking or not as sync says. POST params go out as a JSON
 * body. Other methods put the params in the query string. Any extra headers and, on request, the
 * stored session cookie are added before sending.
 */
package net.talveren.asdk.api;

import android.net.Uri;

import java.util.Map;

import net.talveren.asdk.core.request.BaseClient;
import net.talveren.asdk.core.request.Constants;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * The user's REST API on the server, signed with the user's token (3-legged OAuth).
 */
public class Request {

    /**
     * Same call with withCookie false, so no Cookie header is sent.
     */
    public void oauthGree(String path, String method, Map<String, Object> params, Map<String, String> headers, boolean sync, OnResponseCallback<String> listener) {
        oauthGree(path, method, params, headers, sync, false, listener);
    }

    /**
     * Calls serverUrl + "/api/rest" + path: GET with params as query, POST with params as a JSON
     * body. withCookie also sends the stored session cookie.
     */
    public void oauthGree(String path, String method, Map<String, Object> params, Map<String, String> headers, boolean sync, boolean withCookie, OnResponseCallback<String> listener) {
        // serverUrl is read from CoreData on each call, so it reflects whatever
        // GreePlatform.initialize stored, options included.
        String url = CoreData.get("serverUrl") + "/api/rest" + path;
        HttpUriRequest request;
        // The method is compared ignoring case, so "post" counts too. Every other method takes the
        // query-string path below and is built with type code 0 and no body.
        if ("POST".equalsIgnoreCase(method)) {
            request = BaseClient.request(url, 1, BaseClient.toEntityJson(params));
        } else {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // On this path params must not be null. Each value goes through String.valueOf and is
            // encoded by Uri.Builder. For example, Leaderboard.page(2, 10) gives a TreeMap
            // iterated in key order, so the URL ends with ?count=10&startIndex=11.
            for (Map.Entry<String, Object> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            request = BaseClient.request(builder.build().toString(), 0, null);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // The cookie is looked up by the host of the final URI, and only when withCookie is set.
        // If no cookie is stored, no header is added.
        String cookie = withCookie ? CookieStorage.getCookieFor(request.getURI().getHost()) : null;
        if (cookie != null) {
            request.addHeader("Cookie", cookie);
        }
        BaseClient.execute(request, Constants.OAUTH_TYPE._3LEGGED, sync, listener);
    }
}
