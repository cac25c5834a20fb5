package net.talveren.asdk.core.request.helper;

import java.util.Map;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.request.OnResponseCallback;

/**
 * The user's REST API (base + "/api/rest" + path), 3-legged, answering on the main thread.
 */
public class OsRequest {

    public void requestGet(Map<String, Object> params, String path, OnResponseCallback<String> listener) {
        new Request().oauthGree(path, "GET", params, null, false, listener);
    }

    public void requestPost(Map<String, Object> params, String path, OnResponseCallback<String> listener) {
        new Request().oauthGree(path, "POST", params, null, false, listener);
    }
}
