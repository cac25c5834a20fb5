/*
 * Checks how requests reach OnResponseCallback: a synchronous call answers before returning, a 302
 * counts as success, an invalid token gives a 401 that signs the client out, and ResponseHandler
 * hands a non-string failure body to the listener as null. One shared callback appends five values
 * per answer to got: the kind, status, first header name, body, and whether it ran on the main
 * looper. Tests read them at indexes 0 to 4.
 */
package net.talveren.asdk.core.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.message.BasicHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import testsupport.Await;

/** Requests through ResponseHandler and StringConverter against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoreRequestTest {
    private final List<Object> got = new ArrayList<Object>();

    private final OnResponseCallback<Object> callback = new OnResponseCallback<Object>() {
        @Override
        public void onSuccess(int code, HeaderIterator headers, Object body) {
            record("success", code, headers, body);
        }

        @Override
        public void onFailure(int code, HeaderIterator headers, String body) {
            record("failure", code, headers, body);
        }
    };

    @SuppressWarnings("unchecked")
    private <T> OnResponseCallback<T> callback() {
        // The double cast lets the single Object callback stand in for any response type.
        return (OnResponseCallback<T>) (OnResponseCallback<?>) callback;
    }

    private void record(String kind, int code, HeaderIterator headers, Object body) {
        got.add(kind);
        got.add(code);
        // Only the first header's name is kept; with no headers the slot holds null.
        got.add(headers == null ? null : headers.nextHeader().getName());
        got.add(body);
        // Index 4 is true when the callback ran on the main looper.
        got.add(Looper.myLooper() == Looper.getMainLooper());
    }

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        // Requests are signed with user 1's token unless a test replaces it.
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("token-of-user-1", "secret-of-user-1");
    }

    @Test
    public void syncSuccessAnswersBeforeReturning() {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("fields", "id,nickname");
        // The true argument makes the call synchronous, so got is already filled when oauthGree
        // returns and no waiting is needed.
        new Request().oauthGree("/people/@me/@self", "GET", params, null, true, this.<String>callback());
        assertEquals("success", got.get(0));
        assertEquals(200, got.get(1));
        assertEquals("{\"startIndex\":\"1\",\"itemsPerPage\":\"1\",\"totalResults\":\"1\",\"entry\":[{\"id\":\"1\",\"nickname\":\"Alice\"}]}", got.get(3));
    }

    @Test
    public void redirectIsSuccess() {
        // The logout URL answers with a redirect, and the 302 reaches onSuccess.
        new JsonClient().http(Url.getLogoutUrl(), 0, null, true, this.<String>callback());
        assertEquals("success", got.get(0));
        assertEquals(302, got.get(1));
    }

    @Test
    public void invalidTokenErrorSignsOutAndFailsOnMainThread() {
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("expired-token", "secret");
        // With false the call is asynchronous: got is still empty right after it, and the failure
        // arrives later on the main thread.
        new Request().oauthGree("/people/@me/@self", "GET", new TreeMap<String, Object>(), null, false, this.<String>callback());
        assertTrue(got.isEmpty());
        Await.until(() -> !got.isEmpty());
        assertEquals("failure", got.get(0));
        assertEquals(401, got.get(1));
        assertTrue(((String) got.get(3)).contains("\"code\":401"));
        assertEquals(true, got.get(4));
        assertFalse(Authorizer.isAuthorized());
    }

    @Test
    public void nonStringFailureResultReachesListenerAsNull() {
        Header[] headers = {new BasicHeader("X-Test", "1")};
        // A hand-built response with status 500, one X-Test header and a one-byte body; the
        // listener gets the header but a null body.
        new ResponseHandler<Object>(callback).onResponse(new ResponseHolder<Object>(500, "Server Error", headers, new byte[] {1}));
        assertEquals("failure", got.get(0));
        assertEquals(500, got.get(1));
        assertEquals("X-Test", got.get(2));
        assertNull(got.get(3));
    }
}
