package net.talveren.asdk.api;

import java.util.TreeMap;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

/**
 * An achievement of this application with the signed-in user's unlock state. Instances come from
 * the server through loadAchievements (Gson fills the fields from the JSON keys of the same names).
 */
public class Achievement {

    public interface AchievementListUpdateListener {
        void onSuccess(int page, int totalCount, Achievement[] list);
        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    public interface AchievementChangeListener {
        void onSuccess();
        void onFailure(int statusCode, HeaderIterator headers, String body);
    }

    // Use by Gson only
    static class Response {
        public String totalResults;
        public Achievement[] entry;
    }

    private String id;
    private String name;
    private boolean unlocked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * Loads one page (1-based) of the application's achievements for the signed-in user.
     */
    public static void loadAchievements(final int page, int countPerPage, final AchievementListUpdateListener listener) {
        new Request().oauthGree("/achievements/@me/@app", "GET", Leaderboard.page(page, countPerPage), null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String body) {
                try {
                    Response response = Injector.getInstance(Gson.class).fromJson(body, Response.class);
                    listener.onSuccess(page, Integer.parseInt(response.totalResults), response.entry);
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
     * Tells the server the signed-in user unlocked this achievement; it is marked unlocked once
     * the server agrees.
     */
    public void unlock(final AchievementChangeListener listener) {
        new Request().oauthGree("/achievements/@me/@app/" + id, "POST", new TreeMap<String, Object>(), null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String body) {
                unlocked = true;
                listener.onSuccess();
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String body) {
                listener.onFailure(responseCode, headers, body);
            }
        });
    }
}
