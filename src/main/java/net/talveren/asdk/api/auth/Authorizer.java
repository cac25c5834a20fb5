/*
 * Runs the OAuth 1.0a sign-in against endpoints built from CoreData's serverUrl, consumerKey and
 * consumerSecret. Network steps run on worker threads through work(), and UI steps and results are
 * posted back to the main thread through onMain(). Both authorize and loadLocalUser end by storing
 * the user through GreePlatform.setLocalUser. Logout clears the stored token, the user and the
 * session cookie, but only after the server's logout page reports success.
 */
package net.talveren.asdk.api.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthStorage;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.socialgraph.request.PeopleRequest;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.asdk.core.util.Url;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.apache.http.HeaderIterator;

/**
 * Signs the user in and out. The access token lives in OAuthStorage, so a start with a stored
 * token is already signed in. Sign-in is OAuth 1.0a: a request token, the server's page in
 * SetupActivity, then the access token for the page's verifier, and the local user loaded.
 */
public class Authorizer implements IAuthorizer {
    /**
     * Callbacks that reach the caller on the main thread. onAuthorized comes only after the local
     * user has loaded. onError comes from any failed network step, from a failed user load, or
     * from the page. onCancel comes when the user leaves the page.
     */
    public interface AuthorizeListener {
        public void onAuthorized();
        public void onError();
        public void onCancel();
    }

    public interface LogoutListener {
        public void onLogout();
        public void onError();
        public void onCancel();
    }

    /**
     * Called just before AuthorizeListener.onAuthorized, once GreePlatform already holds the new
     * user.
     */
    public interface UpdatedLocalUserListener {
        public void onUpdateLocalUser();
    }

    /**
     * One network step that may throw. work() turns any exception into AuthorizeListener.onError.
     */
    private interface Step {
        void run() throws Exception;
    }

    private static final String TAG = "Authorizer";

    /**
     * This only checks that a token is stored. It does not ask the server whether the token is
     * still valid.
     */
    public static boolean isAuthorized() {
        return getOAuthAccessToken() != null;
    }

    public static String getOAuthAccessToken() {
        return storage().getToken();
    }

    public static String getOAuthAccessTokenSecret() {
        return storage().getSecret();
    }

    /**
     * Stores both values through a fresh OAuthStorage. No user id is written, and no user is
     * loaded.
     */
    @Override
    public void setTokenWithSecret(String token, String secret) {
        OAuthStorage storage = storage();
        storage.setToken(token);
        storage.setSecret(secret);
    }

    public static void authorize(final Activity activity, final AuthorizeListener listener,
            final UpdatedLocalUserListener userListener) {
        String base = CoreData.get("serverUrl");
        // The same consumer is used in both legs. retrieveRequestToken leaves the request token in
        // it, retrieveAccessToken replaces that with the access token, and the new token is then
        // read back from it.
        final OAuthConsumer consumer = new CommonsHttpOAuthConsumer(CoreData.get("consumerKey"), CoreData.get("consumerSecret"));
        final OAuthProvider provider = new CommonsHttpOAuthProvider(base + "/oauth/request_token",
                base + "/oauth/access_token", base + "/oauth/authorize", GreeHttpExecuterFactory.getExecutor());
        final SetupActivity.SetupListener pageListener = new SetupActivity.SetupListener() {
            @Override
            public void onSuccess() {
                // The verifier is read from the URI the setup page ended on, which is the callback
                // URI given below.
                final String verifier = SetupActivity.getResult().getQueryParameter(OAuth.OAUTH_VERIFIER);
                work(listener, new Step() {
                    @Override
                    public void run() throws Exception {
                        // This is a blocking network call, which is why it runs inside work() on a
                        // worker thread.
                        provider.retrieveAccessToken(consumer, verifier);
                        OAuthStorage storage = storage();
                        storage.setToken(consumer.getToken());
                        storage.setSecret(consumer.getTokenSecret());
                        // The user id comes from the access-token response's own parameters, not
                        // from the people API.
                        storage.setUserId(provider.getResponseParameters().getFirst("user_id"));
                        // The user load starts on the main thread, and only after the token,
                        // secret and user id are stored.
                        onMain(new Runnable() {
                            @Override
                            public void run() {
                                loadLocalUser(listener, userListener);
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancel() {
                listener.onCancel();
            }

            @Override
            public void onError() {
                listener.onError();
            }
        };
        // This is the first leg. The request token is fetched off the main thread, and its
        // authorize-page URL is then opened on the main thread.
        work(listener, new Step() {
            @Override
            public void run() throws Exception {
                // The callback is the app's own scheme plus "://oauth-callback". The returned URL
                // is the server's authorize page for this request token.
                final String url = provider.retrieveRequestToken(consumer, Scheme.getAppScheme() + "://oauth-callback");
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        SetupActivity.setup(activity, new Intent(activity, SetupActivity.class), url, pageListener);
                    }
                });
            }
        });
    }

    /**
     * Ends the session on the server's logout page, then forgets the token, the user and the
     * session cookie.
     */
    public static void directLogout(Activity activity, final LogoutListener listener) {
        // Nothing is cleared unless the page reports success. On cancel or error the token and the
        // user stay as they were.
        SetupActivity.setup(activity, new Intent(activity, SetupActivity.class), Url.getLogoutUrl(),
                new SetupActivity.SetupListener() {
                    @Override
                    public void onSuccess() {
                        OAuthStorage storage = storage();
                        storage.setToken(null);
                        storage.setSecret(null);
                        storage.setUserId(null);
                        GreePlatform.setLocalUser(null);
                        // The stored session cookie is replaced with the gssid key and an empty
                        // value.
                        CookieStorage.setSessionsWithEncrypt(CookieStorage.getGssIdKey() + "=");
                        listener.onLogout();
                    }

                    @Override
                    public void onCancel() {
                        listener.onCancel();
                    }

                    @Override
                    public void onError() {
                        listener.onError();
                    }
                });
    }

    /**
     * Loads the signed-in user for GreePlatform.getLocalUser. A start with a stored token passes
     * no listeners.
     */
    public static void loadLocalUser(final AuthorizeListener listener, final UpdatedLocalUserListener userListener) {
        // Asks only for the signed-in user's own entry.
        new PeopleRequest().getPeople("/people/@me/@self", 1, 1, new GreeUser.GreeUserListener() {
            @Override
            public void onSuccess(int startIndex, int totalResults, GreeUser[] users) {
                // The first returned entry becomes the local user.
                GreePlatform.setLocalUser(users[0]);
                // A null listener marks the start-up path from GreePlatform.initialize. In that
                // case the user is stored without callbacks, and a failure goes unreported.
                if (listener != null) {
                    userListener.onUpdateLocalUser();
                    listener.onAuthorized();
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headers, String body) {
                if (listener != null) {
                    listener.onError();
                }
            }
        });
    }

    /**
     * A new OAuthStorage is created over Core's context on each call, so Core must already have a
     * context, which GreePlatform.initialize sets.
     */
    private static OAuthStorage storage() {
        return new OAuthStorage(Core.getInstance().getContext());
    }

    /**
     * Runs a network step on a worker thread; a failure reaches the listener on the main thread.
     */
    private static void work(final AuthorizeListener listener, final Step step) {
        // Each step gets its own new thread. The steps of one sign-in stay in order only because
        // each step starts the next one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    // The exception is logged, and onError is posted to the main thread, so
                    // listener must not be null here.
                    GLog.printStackTrace(TAG, e);
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Runnables posted here run on the main thread in the order they were posted.
     */
    private static void onMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
