/*
 * Robolectric tests drive the game's native-facing account calls (PizzaBoyNative.GREEAPI_*)
 * against the local PlatformServer and check toasts, dialogs, started activities and the data the
 * server keeps. Before each test, setUp starts the server, clears the achievement and leaderboard
 * caches, builds the activity through its whole lifecycle, grants the licence and waits until the
 * game runs. Most tests then call signIn, which sets a token and waits until three achievements
 * and two leaderboards have loaded. Toasts and dialogs are read only after the main looper is
 * idled.
 */
package com.privelio.pizzaboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.privelio.pizzaboy.wrapper.ScoreWrapper;

import java.util.List;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.SetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;
import testsupport.Await;

/** Achievements, leaderboards and dashboards as the native core reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GameSdkTest {
    private PizzaBoyActivity activity;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        // The helpers are singletons, so data from an earlier test would otherwise stay and
        // satisfy the size waits in signIn too early.
        AchievementHelper.getInstance().clearData();
        LeaderboardHelper.getInstance().clearLeaderboards();
        LeaderboardHelper.getInstance().clearScoreData();
        activity = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
        // Calling the callback's allow directly lets the game start without waiting on a real
        // licence answer.
        ReflectionHelpers.<LicenseCheckerCallback>getField(activity, "licenseCallback").allow(0x0100);
        // The native entry points are used only after this flag turns true, so no test reaches
        // them before the game has started.
        Await.until(() -> ReflectionHelpers.<Boolean>getField(activity, "running"));
    }

    /** Signed in with a token the server issued; the Authorizer then tells AuthHelper's listener. */
    private void signIn() {
        // Once the token is set, isAuthorized must be true before the listener is fired by hand.
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret("token-of-user-1", "secret-of-user-1");
        assertTrue(AuthHelper.getInstance().isAuthorized());
        AuthHelper.authorizeListener.onAuthorized();
        // The counts three and two match the server's data; the tests below rely on achievements
        // "101" to "103" and leaderboard "201" being in it.
        Await.until(() -> AchievementHelper.getInstance().getData().size() == 3
                && LeaderboardHelper.getInstance().getLeaderboardData().size() == 2);
    }

    /**
     * Matches by id in the loaded data; an id that is not there gives null, so a following
     * isUnlocked() call would throw.
     */
    private static Achievement achievement(String id) {
        for (Achievement a : AchievementHelper.getInstance().getData()) {
            if (a.getId().equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static String toastText() {
        // The toast is shown from posted work, so the looper must run before the latest toast can
        // be read.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        // Title and text are joined with one space, giving "Achievement Unlocked! Hot and Fast"
        // for achievement 102.
        return ((TextView) toast.getView().findViewById(R.id.toast_title)).getText() + " "
                + ((TextView) toast.getView().findViewById(R.id.toast_text)).getText();
    }

    private String nextStarted() {
        // getNextStartedActivity removes the intent it returns, so consecutive calls read
        // consecutive launches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Dashboard launches carry a URL as their data and are compared by it; launches with no
        // data, such as the sign-in screen, fall back to the target class name.
        return intent.getDataString() != null ? intent.getDataString() : intent.getComponent().getClassName();
    }

    @Test
    public void achievementsUnlockedWithToastAndKeptByServer() {
        signIn();
        assertFalse(achievement("102").isUnlocked());
        // Both the plain and the extended unlock call must each raise a toast with the
        // achievement's name.
        PizzaBoyNative.GREEAPI_unlockAchievementByID("102");
        assertEquals("Achievement Unlocked! Hot and Fast", toastText());
        PizzaBoyNative.GREEAPI_unlockAchievementByIDExtended("103");
        assertEquals("Achievement Unlocked! Pizza Tycoon", toastText());
        Await.until(() -> achievement("102").isUnlocked() && achievement("103").isUnlocked());

        // Clearing the cache and loading page 1 with 25 entries again shows that the unlocks were
        // kept by the server and not only in local data.
        AchievementHelper.getInstance().clearData();
        AchievementHelper.getInstance().loadAchievements(1, 25);
        Await.until(() -> AchievementHelper.getInstance().getData().size() == 3);
        for (Achievement a : AchievementHelper.getInstance().getData()) {
            // "101" is not unlocked by this test, so it passes only because the server already
            // reports it unlocked.
            assertTrue(a.getName(), a.isUnlocked());
        }
    }

    @Test
    public void unlockedUnknownOrSignedOutShowsNothing() {
        signIn();
        // Unlocking "101" again, an unknown "999", and "102" after signing out must each produce
        // no toast; shownToastCount counts every toast since the test began.
        PizzaBoyNative.GREEAPI_unlockAchievementByID("101");
        PizzaBoyNative.GREEAPI_unlockAchievementByIDExtended("999");
        // Clearing both token and secret signs the user out before the third unlock.
        Injector.getInstance(IAuthorizer.class).setTokenWithSecret(null, null);
        PizzaBoyNative.GREEAPI_unlockAchievementByID("102");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(achievement("102").isUnlocked());
    }

    @Test
    public void scorePostedThenRankedScoresSorted() {
        signIn();
        // The server's game.scores array is counted before posting, so the wait below detects
        // exactly one new entry.
        int before = PlatformServer.data.getAsJsonObject("game").getAsJsonArray("scores").size();
        PizzaBoyNative.GREEAPI_createScore("201", 1000);
        Await.until(() -> PlatformServer.data.getAsJsonObject("game").getAsJsonArray("scores").size() == before + 1);

        // The list is taken once and filled later by getScore, so the waits read the same list
        // object.
        List<ScoreWrapper> scores = LeaderboardHelper.getInstance().getScoreData();
        // With the third argument 0 only the user's own score comes back (one entry, 1000); with
        // 2, four entries come back.
        LeaderboardHelper.getInstance().getScore("201", 0, 0, 1, 25);
        Await.until(() -> scores.size() == 1);
        assertEquals(1000, scores.get(0).getScoreValue());
        LeaderboardHelper.getInstance().getScore("201", 0, 2, 1, 25);
        Await.until(() -> scores.size() == 4);
        // Ranks must run 1 to 4 alongside these values in descending order.
        long[] expected = {2000, 1500, 1200, 800};
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, scores.get(i).getScore().getRank());
            assertEquals(expected[i], scores.get(i).getScoreValue());
        }
    }

    @Test
    public void failedScoreLoadShowsErrorDialog() {
        signIn();
        // Leaderboard "999" is not on the server, so the load fails and an AsyncErrorDialog must
        // appear and be showing.
        LeaderboardHelper.getInstance().getScore("999", 0, 2, 1, 25);
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AsyncErrorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leaderboardSignsInFirstThenOpensDashboard() {
        // While signed out, asking for a leaderboard must start the sign-in screen first; the wait
        // covers a launch that happens later.
        PizzaBoyNative.GREEAPI_displayLeaderboard("201");
        Await.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SetupActivity.class.getName(), nextStarted());

        signIn();
        PizzaBoyNative.GREEAPI_displayLeaderboard("201");
        // Once signed in, the dashboard URL carries type=3, the leaderboard id and the user id
        // taken from the token.
        assertEquals("http://127.0.0.1:18765/dashboard?type=3&app_id=YOUR_GREE_APP_ID&leaderboard_id=201&user_id=token-of-user-1", nextStarted());
    }

    @Test
    public void statusTapAndCustomDashboardOpenAchievements() {
        signIn();
        // Both the status tap and the custom dashboard call must open the achievements dashboard
        // (type=1) with this same URL.
        String url = "http://127.0.0.1:18765/dashboard?type=1&app_id=YOUR_GREE_APP_ID&user_id=token-of-user-1";
        activity.onStatusClick();
        assertEquals(url, nextStarted());
        PizzaBoyNative.GREEAPI_customDashboard();
        assertEquals(url, nextStarted());
    }
}
