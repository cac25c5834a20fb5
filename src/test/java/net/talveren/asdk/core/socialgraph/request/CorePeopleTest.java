/*
 * Fetches people and ignore-list ids for user 1 through PeopleRequest and IgnoredUsersRequest,
 * with both listeners writing into the same fields through answer. done is the flag Await.until
 * polls, so it is reset before each request. ignored also clears ids, so a later answer cannot be
 * mistaken for the previous one.
 */
package net.talveren.asdk.core.socialgraph.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import testsupport.Await;

/** People and ignored users of the signed-in user 1, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CorePeopleTest {
    /**
     * Results of the most recent answer; only the listener that answered updates users or ids.
     */
    private GreeUser[] users;
    private String[] ids;
    private int start;
    private int total;
    private String failure;
    private boolean done;

    private final GreeUser.GreeUserListener peopleListener = new GreeUser.GreeUserListener() {
        @Override
        public void onSuccess(int startIndex, int totalResults, GreeUser[] list) {
            users = list;
            answer(startIndex, totalResults, null);
        }

        @Override
        public void onFailure(int statusCode, HeaderIterator headers, String body) {
            answer(0, 0, body);
        }
    };

    private final GreeUser.GreeIgnoredUserListener ignoredListener = new GreeUser.GreeIgnoredUserListener() {
        @Override
        public void onSuccess(int startIndex, int totalResults, String[] list) {
            ids = list;
            answer(startIndex, totalResults, null);
        }

        @Override
        public void onFailure(int statusCode, HeaderIterator headers, String body) {
            answer(0, 0, body);
        }
    };

    /**
     * Success passes a null body, so failure is null; onFailure stores the body with start and
     * total at 0.
     */
    private void answer(int startIndex, int totalResults, String body) {
        start = startIndex;
        total = totalResults;
        failure = body;
        done = true;
    }

    private void ignored(String url) {
        done = false;
        ids = null;
        // Every ignore-list query starts at index 1 and asks for at most 10 results.
        new IgnoredUsersRequest().getPeople(url, 1, 10, ignoredListener);
        Await.until(() -> done);
    }

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("token-of-user-1", "secret-of-user-1");
    }

    @Test
    public void peopleWithAllAndLimitedFields() {
        // Starting at 1 with count 1 returns user 1 with all fields, including bloodType and
        // userSpecified.
        new PeopleRequest().getPeople("/people/@me/@self", 1, 1, peopleListener);
        Await.until(() -> done);
        assertEquals("1", users[0].id);
        assertEquals("A", users[0].bloodType);
        assertEquals("0", users[0].userSpecified);

        done = false;
        // The variant with true returns limited fields, so gender stays null; starting at 2 with
        // count 1 gives the second of two friends.
        new PeopleRequest().getPeople("/people/@me/@friends", true, 2, 1, peopleListener);
        Await.until(() -> done);
        assertEquals(2, start);
        assertEquals(2, total);
        assertEquals("Carol", users[0].nickname);
        // The thumbnail URL points at the local server, port 18765.
        assertEquals("http://127.0.0.1:18765/thumbnail/3.png", users[0].thumbnailUrl);
        assertNull(users[0].gender);
    }

    @Test
    public void ignoredUsersSeveralOneNoneAndNonJson() {
        // The ignore list answers with several ids, one id, a single requested id, none, and a
        // non-JSON body in turn.
        ignored("/ignorelist/@me/@all");
        assertArrayEquals(new String[] {"3", "4"}, ids);
        assertEquals(2, total);

        ignored("/ignorelist/2/@all");
        assertArrayEquals(new String[] {"4"}, ids);
        assertEquals(1, total);

        ignored("/ignorelist/@me/@all/4");
        assertArrayEquals(new String[] {"4"}, ids);
        assertEquals(1, start);
        assertEquals(1, total);

        ignored("/ignorelist/3/@all");
        // For a user who ignores nobody, ids stays null, total is 0 and failure is null.
        assertNull(ids);
        assertEquals(0, total);
        assertNull(failure);

        ignored("/ignorelist/@me/@all?format=xml");
        // An XML body fails, and the failure text contains both "Invalid server response" and the
        // raw XML.
        assertTrue(failure, failure.contains("Invalid server response") && failure.contains("<ignorelistId>3</ignorelistId>"));
    }
}
