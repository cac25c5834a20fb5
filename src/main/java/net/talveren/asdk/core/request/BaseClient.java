package net.talveren.asdk.core.request;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.util.CoreData;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends requests to the server and hands the answers to a ResponseHandler. A synchronous request
 * answers on the calling thread before it returns; otherwise it runs on a worker thread and
 * answers on the main thread.
 */
public class BaseClient {
    private static final ExecutorService sWorker = Executors.newCachedThreadPool();

    public static String toEntityJson(Map<String, Object> params) {
        return new JSONObject(params).toString();
    }

    /**
     * @param method 0 = GET, 1 = POST (with body as JSON, when not null)
     */
    public static HttpUriRequest request(String url, int method, String body) {
        if (method != 1) {
            return new HttpGet(url);
        }
        HttpPost post = new HttpPost(url);
        if (body != null) {
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        return post;
    }

    public static void execute(final HttpUriRequest request, final Constants.OAUTH_TYPE type, boolean sync, OnResponseCallback<String> listener) {
        final ResponseHandler<String> handler = new ResponseHandler<String>(listener).oauth(type);
        if (sync) {
            handler.onResponse(send(request, type));
            return;
        }
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                final ResponseHolder<String> holder = send(request, type);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onResponse(holder);
                    }
                });
            }
        });
    }

    /**
     * Signs (OAuth 1.0a: 2-legged with the consumer, 3-legged with the user's token too) and sends
     * the request. A request that gets no response answers with status 0 and the error as body.
     */
    private static ResponseHolder<String> send(HttpUriRequest request, Constants.OAUTH_TYPE type) {
        try {
            if (type != Constants.OAUTH_TYPE.NONE) {
                OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
                if (type == Constants.OAUTH_TYPE._3LEGGED) {
                    consumer.setTokenWithSecret(Authorizer.getOAuthAccessToken(), Authorizer.getOAuthAccessTokenSecret());
                }
                consumer.sign(request);
            }
            HttpResponse response = new GreeHttpClient().execute(request);
            HttpEntity entity = response.getEntity();
            byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);
            return new ResponseHolder<String>(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(),
                    response.getAllHeaders(), new StringConverter().byteToTarget(body));
        } catch (Exception e) {
            return new ResponseHolder<String>(0, e.toString(), new Header[0], e.toString());
        }
    }
}
