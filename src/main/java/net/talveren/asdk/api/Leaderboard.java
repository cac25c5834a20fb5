package net.talveren.asdk.api;

import java.util.TreeMap;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HeaderIterator;

/**
 * A leaderboard of this application and its scores. Instances come from the server (Gson fills
 * the fields from the JSON keys of the same names).
 */
public class Leaderboard {

    public interface LeaderboardListener {
        void onSuccess(int index, int totalCount, Leaderboard[] leaderboards);
        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    public interface ScoreListener {
        void onSuccess(Score[] scores);
        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    public interface SuccessListener {
        void onSuccess();
        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    /** One player's score on a leaderboard with its rank, as the server ranked it. */
    public static class Score {
        private long score;
        private long rank;

        public long getScore() {
            return score;
        }

        public long getRank() {
            return rank;
        }
    }

    // Use by Gson only
    static class Response<T> {
        public String totalResults;
        public T entry;
    }

    private static final String TAG = "Leaderboard";

    private String id;
    private String name;

    public static void logLeaders(Leaderboard[] leaderboards) {
        for (Leaderboard leaderboard : leaderboards) {
            GLog.d(TAG, "leaderboard " + leaderboard.id + ": " + leaderboard.name);
        }
    }

    /**
     * Loads one page (1-based) of the application's leaderboards.
     */
    public static void loadLeaderboards(final int pageIndex, int pageCount, final LeaderboardListener listener) {
        new Request().oauthGree("/leaderboards/@app", "GET", page(pageIndex, pageCount), null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String body) {
                try {
                    Response<Leaderboard[]> response = Injector.getInstance(Gson.class).fromJson(body, new TypeToken<Response<Leaderboard[]>>() {}.getType());
                    listener.onSuccess(pageIndex, Integer.parseInt(response.totalResults), response.entry);
                } catch (Exception e) {
                    listener.onFailure(responseCode, headers, e.toString() + ":" + body);
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String body) {
                listener.onFailure(responseCode, headers, body);
            }
        });
    }

    /**
     * Loads one page (1-based) of a leaderboard's scores, ranked by the server.
     *
     * @param selector 0 everyone, 1 the user and friends, 2 the user only
     * @param period 0 the last day, 1 the last week, 2 all time
     */
    public static void getScore(String leaderboardId, int selector, int period, int pageIndex, int pageCount, final ScoreListener listener) {
        TreeMap<String, Object> params = page(pageIndex, pageCount);
        params.put("selector", Integer.toString(selector));
        params.put("period", Integer.toString(period));
        new Request().oauthGree("/scores/@me/" + leaderboardId, "GET", params, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String body) {
                try {
                    Response<Score[]> response = Injector.getInstance(Gson.class).fromJson(body, new TypeToken<Response<Score[]>>() {}.getType());
                    listener.onSuccess(response.entry);
                } catch (Exception e) {
                    listener.onFailure(responseCode, headers, e.toString() + ":" + body);
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String body) {
                listener.onFailure(responseCode, headers, body);
            }
        });
    }

    /**
     * Posts a score of the signed-in user; the server keeps every score as posted.
     */
    public static void createScore(String leaderboardId, long score, final SuccessListener listener) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("score", Long.toString(score));
        new Request().oauthGree("/scores/@me/" + leaderboardId, "POST", params, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String body) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String body) {
                listener.onFailure(responseCode, headers, body);
            }
        });
    }

    /** Paging parameters for a 1-based page of pageCount items. */
    static TreeMap<String, Object> page(int pageIndex, int pageCount) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString((pageIndex - 1) * pageCount + 1));
        params.put("count", Integer.toString(pageCount));
        return params;
    }
}
