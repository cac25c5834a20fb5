/*
 * Holds one response's status code, reason phrase, headers and converted body; all fields but the
 * headers are package-visible so the request layer reads them directly.
 */
package net.talveren.asdk.core.request;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeaderIterator;

/**
 * One response: status, reason, headers and the converted body.
 */
public class ResponseHolder<T> {
    int mStatusCode;
    T mResult;
    String mReasonPhrase;
    private final Header[] mHeaders;

    ResponseHolder(int statusCode, String reasonPhrase, Header[] headers, T result) {
        mStatusCode = statusCode;
        mReasonPhrase = reasonPhrase;
        mHeaders = headers;
        mResult = result;
    }

    public HeaderIterator getHeaderIterator() {
        // Each call builds a fresh iterator over the same header array; the null name makes it
        // return every header.
        return new BasicHeaderIterator(mHeaders, null);
    }
}
