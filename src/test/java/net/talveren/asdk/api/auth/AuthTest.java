/*
 * Drives sign-in and sign-out against PlatformServer the way a user would. Each test starts an
 * Authorizer call, and page() picks up the setup activity that call started, fetches its URL over
 * HTTP and hands the redirect target to the page's web view client. Listener callbacks append
 * words to events, so the order of outcomes is checked as one string. setUp starts the server,
 * clears the local user and builds a plain activity to start from.
 */
package net.talveren.asdk.api.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.privelio.pizzaboy.AuthHelper;
import com.privelio.pizzaboy.PizzaBoyActivity;
import com.privelio.pizzaboy.PizzaBoyApplication;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.billing.CallerInfo;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.auth.OAuthStorage;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.storage.CookieStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlatformServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Filled by the listeners, possibly after the call returns, so tests wait on its size before
     * reading it.
     */
    private final List<String> events = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        GreePlatform.setLocalUser(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Waits for the page the SDK starts, opens it and plays the browser: GET extra, then the redirect. */
    public static SetupActivity page(Activity from, String extra) throws Exception {
        // Polls because the SDK starts the setup page asynchronously; the intent is then taken off
        // the queue, so a later call sees the next start.
        Await.until(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent started = shadowOf(from).getNextStartedActivity();
        SetupActivity page = Robolectric.buildActivity(SetupActivity.class, started).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
        // With null the page is only opened, for a test that dismisses it. An empty string fetches
        // the loaded URL unchanged, and "&user_id=2" answers the sign-in as user 2.
        if (extra != null) {
            String url = shadowOf(web).getLastLoadedUrl() + extra;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the Location header holds the URL the server sends
            // the browser to, which the client must claim by returning true.
            c.setInstanceFollowRedirects(false);
            // The web view's cookies, such as the session set before logout, go with the request.
            if (CookieManager.getInstance().getCookie(url) != null) {
                c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
            }
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location")));
        }
        return page;
    }

    private Authorizer.AuthorizeListener authorizeListener() {
        return new Authorizer.AuthorizeListener() {
            public void onAuthorized() {
                events.add("authorized");
            }

            public void onError() {
                events.add("error");
            }

            public void onCancel() {
                events.add("cancel");
            }
        };
    }

    @Test
    public void signInThroughPageThenSignOut() throws Exception {
        // The third argument records "user", which the assertion below expects before
        // "authorized".
        Authorizer.authorize(activity, authorizeListener(), () -> events.add("user"));
        page(activity, "&user_id=2");
        Await.until(() -> events.size() == 2);
        assertEquals("[user, authorized]", events.toString());
        assertEquals("Bob", GreePlatform.getLocalUser().nickname);
        String token = Authorizer.getOAuthAccessToken();
        assertEquals("2", PlatformServer.data.getAsJsonObject("auth").getAsJsonObject("tokens").getAsJsonObject(token).get("user_id").getAsString());

        // A session cookie is set so the logout can be seen to clear it to an empty gssid value.
        CookieStorage.setSessionsWithEncrypt("gssid=abc");
        Authorizer.directLogout(activity, new Authorizer.LogoutListener() {
            public void onLogout() {
                events.add("logout");
            }

            public void onError() {
            }

            public void onCancel() {
            }
        });
        // The logout listener is told through the page's redirect, so "logout" becomes the third
        // entry of events.
        page(activity, "");
        assertEquals("logout", events.get(2));
        assertFalse(Authorizer.isAuthorized());
        assertNull(GreePlatform.getLocalUser());
        assertEquals("gssid=", CookieStorage.getCookieFor("127.0.0.1"));

        // A later start finds the stored token and is signed in.
        OAuthStorage storage = new OAuthStorage(Core.getInstance().getContext());
        // Writing token and secret straight to storage is enough for isAuthorized to report true
        // again.
        storage.setToken(token);
        storage.setSecret("s");
        assertTrue(Authorizer.isAuthorized());
        assertEquals(token, AuthHelper.getInstance().getUserID());
    }

    /** A restart with a stored token loads its user, so the coin shop takes it for its caller's. */
    @Test
    public void restartWithStoredTokenLoadsTheUser() throws Exception {
        Authorizer.authorize(activity, authorizeListener(), () -> events.add("user"));
        page(activity, "&user_id=2");
        Await.until(() -> events.size() == 2);
        // The local user is cleared and the application's start is run again, so only the stored
        // token can bring the user back, which happens asynchronously.
        GreePlatform.setLocalUser(null);
        ((PizzaBoyApplication) RuntimeEnvironment.getApplication()).onCreate();
        Await.until(() -> GreePlatform.getLocalUser() != null);
        // With the user loaded, CallerInfo accepts a caller naming app 1000 and user 2.
        CallerInfo.initialize(new Intent().putExtra("app_id", "1000").putExtra("user_id", "2"));
        assertTrue(CallerInfo.isValidUserId());
    }

    @Test
    public void refusedOrDismissedSignIn() throws Exception {
        Authorizer.authorize(activity, authorizeListener(), () -> events.add("user"));
        // The server refuses the unknown user, which reaches onError.
        page(activity, "&user_id=nobody");
        Await.until(() -> events.size() == 1);
        Authorizer.authorize(activity, authorizeListener(), () -> events.add("user"));
        // A null extra leaves the page unanswered, and pressing Back on it reaches onCancel.
        page(activity, null).onBackPressed();
        assertEquals("[error, cancel]", events.toString());
        assertFalse(Authorizer.isAuthorized());
    }

    @Test
    public void statusTapSignsInThenOpensDashboard() throws Exception {
        PizzaBoyActivity game = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
        // Without a signed-in user the status tap starts the sign-in page; after sign-in the
        // second tap starts the dashboard page with type=1.
        game.onStatusClick();
        page(game, "&user_id=1");
        Await.until(() -> AuthHelper.getInstance().isReallyAuthorized());
        game.onStatusClick();
        assertTrue(shadowOf(game).getNextStartedActivity().getDataString().contains("/dashboard?type=1"));
    }
}
