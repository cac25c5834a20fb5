package net.talveren.asdk.core.request;

import org.apache.http.HeaderIterator;

/**
 * The answer to a request. The failure body is always text, whatever T is; headers may be null
 * on failure.
 */
public interface OnResponseCallback<T> {

    void onSuccess(int responseCode, HeaderIterator headers, T body);

    void onFailure(int responseCode, HeaderIterator headers, String body);
}
