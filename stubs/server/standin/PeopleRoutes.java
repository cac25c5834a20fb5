/*
 * STAND-IN server endpoints (see PlatformServer): people area. Users, their friends and their
 * ignore lists under data "people" (users: id -> profile; friends and ignorelist: id -> ids).
 * "@me" is the user of the request's OAuth access token (data "auth" -> "tokens", the auth
 * area's). Lists come one page at a time (startIndex 1-based, count); "fields" picks the profile
 * keys returned; "format=xml" gives a list as XML instead of JSON.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.PlatformServer.Call;
import standin.PlatformServer.Reply;

final class PeopleRoutes {
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");

    private PeopleRoutes() {
    }

    static void register() {
        PlatformServer.route("GET", "/api/rest/people/([^/]+)/@self", call -> {
            String id = subject(call);
            if (id == null) {
                return unauthorized();
            }
            JsonArray entry = new JsonArray();
            entry.add(user(id));
            return page(call, entry, fields(call));
        });
        PlatformServer.route("GET", "/api/rest/people/([^/]+)/@friends", call -> {
            String id = subject(call);
            if (id == null) {
                return unauthorized();
            }
            JsonArray friends = new JsonArray();
            for (String friend : friendsOf(id)) {
                friends.add(user(friend));
            }
            return page(call, friends, fields(call));
        });
        PlatformServer.route("GET", "/api/rest/ignorelist/([^/]+)/@all", call -> {
            String id = subject(call);
            if (id == null) {
                return unauthorized();
            }
            JsonArray entries = new JsonArray();
            for (String ignored : ids("ignorelist", id)) {
                entries.add(ignoreEntry(id, ignored));
            }
            return page(call, entries, null);
        });
        // One ignored user: the entry alone, as an object.
        PlatformServer.route("GET", "/api/rest/ignorelist/([^/]+)/@all/([^/]+)", call -> {
            String id = subject(call);
            if (id == null) {
                return unauthorized();
            }
            if (!ids("ignorelist", id).contains(call.match.group(2))) {
                return Reply.error(404, "{\"code\":404,\"message\":\"not on the ignore list\"}");
            }
            JsonObject reply = new JsonObject();
            reply.add("entry", ignoreEntry(id, call.match.group(2)));
            return Reply.json(reply);
        });
    }

    /** The user id of the request's access token (Authorization: OAuth ... oauth_token="..."), or null. */
    static String userOf(Call call) {
        String header = call.headers.get("authorization");
        Matcher m = TOKEN.matcher(header == null ? "" : header);
        return m.find() ? userOfToken(URLDecoder.decode(m.group(1), StandardCharsets.UTF_8)) : null;
    }

    /** The user id an access token was issued to, or null. */
    static String userOfToken(String token) {
        JsonObject entry = token == null ? null
                : PlatformServer.data.getAsJsonObject("auth").getAsJsonObject("tokens").getAsJsonObject(token);
        return entry == null ? null : entry.get("user_id").getAsString();
    }

    /** The user's profile, or null when there is no such user. */
    static JsonObject user(String id) {
        return people("users").getAsJsonObject(id);
    }

    /** A new user with the nickname; returns the new id. */
    static String addUser(String nickname) {
        String id = Integer.toString(people("users").size() + 1);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("nickname", nickname);
        user.addProperty("displayName", nickname);
        people("users").add(id, user);
        return id;
    }

    static List<String> friendsOf(String id) {
        return ids("friends", id);
    }

    /** The user a path names ("@me" or an id) when the caller is signed in, else null. */
    private static String subject(Call call) {
        String me = userOf(call);
        String named = call.match.group(1);
        return me == null || named.equals("@me") ? me : named;
    }

    private static List<String> ids(String list, String id) {
        List<String> ids = new ArrayList<>();
        JsonArray array = people(list).getAsJsonArray(id);
        if (array != null) {
            for (JsonElement e : array) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    private static JsonObject ignoreEntry(String id, String ignored) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", id);
        entry.addProperty("ignorelistId", ignored);
        return entry;
    }

    private static String[] fields(Call call) {
        String fields = call.params.get("fields");
        return fields == null ? null : fields.split(",");
    }

    /** One page of the list in the SDK's envelope, each entry cut to the fields asked for (all when null); JSON or XML. */
    static Reply page(Call call, JsonArray all, String[] fields) {
        int start = Integer.parseInt(call.params.getOrDefault("startIndex", "1"));
        int count = Integer.parseInt(call.params.getOrDefault("count", "25"));
        JsonArray entry = new JsonArray();
        for (int i = start - 1; i < Math.min(all.size(), start - 1 + count); i++) {
            JsonObject item = all.get(i).getAsJsonObject();
            if (fields != null) {
                JsonObject cut = new JsonObject();
                for (String field : fields) {
                    if (item.has(field)) {
                        cut.add(field, item.get(field));
                    }
                }
                item = cut;
            }
            entry.add(item);
        }
        if ("xml".equals(call.params.get("format"))) {
            StringBuilder xml = new StringBuilder("<response><startIndex>" + start + "</startIndex><totalResults>" + all.size() + "</totalResults>");
            for (JsonElement e : entry) {
                xml.append("<entry>");
                for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                    xml.append('<').append(field.getKey()).append('>').append(field.getValue().getAsString()).append("</").append(field.getKey()).append('>');
                }
                xml.append("</entry>");
            }
            return Reply.text(xml.append("</response>").toString(), "application/xml; charset=utf-8");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("startIndex", Integer.toString(start));
        reply.addProperty("itemsPerPage", Integer.toString(entry.size()));
        reply.addProperty("totalResults", Integer.toString(all.size()));
        reply.add("entry", entry);
        return Reply.json(reply);
    }

    private static Reply unauthorized() {
        return Reply.error(401, "{\"code\":401,\"message\":\"invalid token\"}");
    }

    private static JsonObject people(String key) {
        return PlatformServer.data.getAsJsonObject("people").getAsJsonObject(key);
    }
}
