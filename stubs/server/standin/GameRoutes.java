/* STAND-IN server endpoints (see PlatformServer): game area. Achievements of the app with each
 * user's unlocks, leaderboards, scores kept as posted and ranked per request (best score of each
 * player in the period), and the dashboard page. State under data "game". */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.PlatformServer.Call;
import standin.PlatformServer.Reply;

final class GameRoutes {
    /** How far back each period reaches: 0 the last day, 1 the last week, 2 all time. */
    private static final long[] PERIODS = {86400000L, 7 * 86400000L, Long.MAX_VALUE};

    private GameRoutes() {
    }

    static void register() {
        PlatformServer.route("GET", "/api/rest/achievements/@me/@app", call -> {
            String user = PeopleRoutes.userOf(call);
            return user == null ? unauthorized() : PeopleRoutes.page(call, achievements(user), null);
        });
        PlatformServer.route("POST", "/api/rest/achievements/@me/@app/([^/]+)", call -> {
            String user = PeopleRoutes.userOf(call);
            if (user == null) {
                return unauthorized();
            }
            JsonObject achievement = find(game().getAsJsonArray("achievements"), call.match.group(1));
            if (achievement == null) {
                return Reply.error(404, "{\"code\":404,\"message\":\"no such achievement\"}");
            }
            JsonObject unlocks = game().getAsJsonObject("unlocks");
            if (!unlocks.has(user)) {
                unlocks.add(user, new JsonArray());
            }
            if (!unlocks.getAsJsonArray(user).contains(achievement.get("id"))) {
                unlocks.getAsJsonArray(user).add(achievement.get("id"));
            }
            return Reply.json(achievement);
        });
        PlatformServer.route("GET", "/api/rest/leaderboards/@app", call -> PeopleRoutes.page(call, game().getAsJsonArray("leaderboards"), null));
        PlatformServer.route(null, "/api/rest/scores/@me/([^/]+)", call -> {
            String user = PeopleRoutes.userOf(call);
            String leaderboard = call.match.group(1);
            if (user == null) {
                return unauthorized();
            }
            if (find(game().getAsJsonArray("leaderboards"), leaderboard) == null) {
                return noLeaderboard();
            }
            if (call.method.equals("GET")) {
                int selector = Integer.parseInt(call.params.getOrDefault("selector", "0"));
                int period = Integer.parseInt(call.params.getOrDefault("period", "2"));
                return PeopleRoutes.page(call, ranked(leaderboard, selector, period, user), null);
            }
            JsonObject score = new JsonObject();
            score.addProperty("leaderboard", leaderboard);
            score.addProperty("user", user);
            score.addProperty("score", call.json().get("score").getAsLong());
            score.addProperty("time", System.currentTimeMillis());
            game().getAsJsonArray("scores").add(score);
            Reply reply = Reply.json(score);
            reply.status = 201;
            return reply;
        });
        PlatformServer.route("GET", "/dashboard", GameRoutes::dashboard);
    }

    private static JsonObject game() {
        return PlatformServer.data.getAsJsonObject("game");
    }

    private static Reply unauthorized() {
        return Reply.error(401, "{\"code\":401,\"message\":\"no valid oauth token\"}");
    }

    private static Reply noLeaderboard() {
        return Reply.error(404, "{\"code\":404,\"message\":\"no such leaderboard\"}");
    }

    private static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The app's achievements, each with "unlocked" for this user. */
    private static JsonArray achievements(String user) {
        JsonArray unlocks = game().getAsJsonObject("unlocks").getAsJsonArray(user);
        JsonArray list = new JsonArray();
        for (JsonElement e : game().getAsJsonArray("achievements")) {
            JsonObject entry = e.getAsJsonObject().deepCopy();
            entry.addProperty("unlocked", unlocks != null && unlocks.contains(entry.get("id")));
            list.add(entry);
        }
        return list;
    }

    /**
     * Each player's best score on the leaderboard within the period, best first, with its rank
     * (1 + the players with a better one). Selector: 0 everyone, 1 the user and friends (ranked
     * among themselves), 2 the user only (with the rank among everyone).
     */
    private static JsonArray ranked(String leaderboard, int selector, int period, String user) {
        List<String> circle = selector == 1 ? PeopleRoutes.friendsOf(user) : null;
        long since = System.currentTimeMillis() - PERIODS[period];
        Map<String, Long> best = new LinkedHashMap<>();
        for (JsonElement e : game().getAsJsonArray("scores")) {
            JsonObject s = e.getAsJsonObject();
            String player = s.get("user").getAsString();
            if (s.get("leaderboard").getAsString().equals(leaderboard) && s.get("time").getAsLong() >= since
                    && (circle == null || player.equals(user) || circle.contains(player))) {
                best.merge(player, s.get("score").getAsLong(), Math::max);
            }
        }
        List<Map.Entry<String, Long>> sorted = new ArrayList<>(best.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Long> e : sorted) {
            if (selector != 2 || e.getKey().equals(user)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("id", e.getKey());
                entry.addProperty("score", e.getValue());
                entry.addProperty("rank", 1 + sorted.stream().filter(o -> o.getValue() > e.getValue()).count());
                list.add(entry);
            }
        }
        return list;
    }

    /** The dashboard page: type 1 the user's achievements, type 3 a leaderboard of all time. */
    private static Reply dashboard(Call call) {
        String user = PeopleRoutes.userOfToken(call.params.get("user_id"));
        if (user == null) {
            return Reply.text("<html><body><h1>Please sign in</h1></body></html>", "text/html; charset=utf-8");
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if ("1".equals(call.params.get("type"))) {
            html.append("<h1>Achievements</h1><ul>");
            for (JsonElement e : achievements(user)) {
                JsonObject a = e.getAsJsonObject();
                html.append("<li>").append(a.get("name").getAsString()).append(a.get("unlocked").getAsBoolean() ? ": unlocked" : ": locked").append("</li>");
            }
            html.append("</ul>");
        } else if ("3".equals(call.params.get("type"))) {
            String id = call.params.get("leaderboard_id");
            JsonObject leaderboard = find(game().getAsJsonArray("leaderboards"), id);
            if (leaderboard == null) {
                return noLeaderboard();
            }
            html.append("<h1>").append(leaderboard.get("name").getAsString()).append("</h1><ul>");
            for (JsonElement e : ranked(id, 0, 2, user)) {
                JsonObject s = e.getAsJsonObject();
                html.append("<li>").append(s.get("rank")).append(". ").append(PeopleRoutes.user(s.get("id").getAsString()).get("nickname").getAsString()).append(": ").append(s.get("score")).append("</li>");
            }
            html.append("</ul>");
        } else {
            return Reply.error(404, "{\"code\":404,\"message\":\"no such dashboard\"}");
        }
        return Reply.text(html.append("</body></html>").toString(), "text/html; charset=utf-8");
    }
}
