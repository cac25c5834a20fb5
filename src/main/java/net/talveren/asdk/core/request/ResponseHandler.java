/*
 * Routes an HTTP response to a callback according to its status code. Codes from 200 up to 399 go
 * to onSuccess with the typed result. Every other code goes to onFailure, and so does a null
 * holder, which is reported as 400. Under the 3-legged OAuth type, which is the default, a String
 * failure body is first parsed with Gson into a FailureResponse, and its handleError runs before
 * the listener is told. oauth() returns the handler so it can be chained. The protected onSuccess
 * and onFailure hooks forward to the listener only when one was given.
 */
package net.talveren.asdk.core.request;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpStatus;

public class ResponseHandler<T> {

    protected Gson gson;
    protected OnResponseCallback<T> mListener;
    /**
     * The default is 3-legged, so failure bodies are parsed unless oauth() is called with another
     * type.
     */
    protected Constants.OAUTH_TYPE mOAuthType = Constants.OAUTH_TYPE._3LEGGED;
    private static final String TAG = ResponseHandler.class.getSimpleName();

    public ResponseHandler(OnResponseCallback<T> listener) {
        mListener = listener;
        gson = Injector.getInstance(Gson.class);
    }

    /**
     * Sets the oauth type. Failure bodies are parsed for error handling
     * only with the 3-legged type.
     *
     * @param type - the oauth type
     * @return for next chain
     */
    public ResponseHandler<T> oauth(Constants.OAUTH_TYPE type) {
        this.mOAuthType = type;

        return this;
    }

    /**
     * response entrance, through the status code differential processing
     *
     * @param holder response info
     */
    public void onResponse(ResponseHolder<T> holder) {
        if (holder == null) {
            // A null holder has no status, headers or body, so it is reported as 400 with the
            // reason "holder is null".
            onFailure(HttpStatus.SC_BAD_REQUEST, null, null, "holder is null");
            return;
        }

        // The range is half-open: 204 and 302 count as success, while 199 and 400 go to the
        // failure branch.
        if (HttpStatus.SC_OK <= holder.mStatusCode && holder.mStatusCode < HttpStatus.SC_BAD_REQUEST) {
            onSuccess(holder.mStatusCode, holder.getHeaderIterator(), holder.mResult);
        } else {
            if (holder.mResult instanceof String) {
                String result = (String) holder.mResult;
                // Parsing runs only for the 3-legged type and a non-null body; other types pass
                // the raw body straight through.
                if (Constants.OAUTH_TYPE._3LEGGED == this.mOAuthType && null != result) {
                    try {
                        FailureResponse failure = gson.fromJson(result, FailureResponse.class);
                        if (null != failure) {
                            failure.handleError();
                        }
                    } catch (JsonSyntaxException e) {
                        // A body that is not valid JSON is only logged, and the listener's
                        // onFailure below still runs.
                        GLog.w(TAG,"Failed to parse failure response: " + result + ", exception: " + e.getMessage());
                    }
                }
                onFailure(holder.mStatusCode, holder.getHeaderIterator(), result, holder.mReasonPhrase);
            } else {
                // A result that is not a String cannot be passed as text, so the listener gets a
                // null body.
                onFailure(holder.mStatusCode, holder.getHeaderIterator(), null, holder.mReasonPhrase);
            }
        }
    }

    protected void onSuccess(int responseCode, HeaderIterator headerIterator, T result) {
        if (null != mListener)
            mListener.onSuccess(responseCode, headerIterator, result);
    }

    /**
     * The reason phrase is not passed on to the listener; only subclasses that override this hook
     * can see it.
     */
    protected void onFailure(int responseCode, HeaderIterator headerIterator, String result, String reasonPhrase) {
        if (null != mListener)
            mListener.onFailure(responseCode, headerIterator, result);
    }
}
