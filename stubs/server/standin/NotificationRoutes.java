/*
 * STAND-IN server endpoints (see PlatformServer): notification area. It stands for the platform's
 * notification feed of each user, by section, newest first; answering a friend link or request
 * and marking as read change it; notification images.
 * State, data.json "notifications": "feeds" {userId: {section: [entry, ...]}}, "images" {name:
 * base64 PNG}. A stored entry holds "age" (seconds before now) where the feed has its "date"
 * (UTC), and an image name where the feed has the image's URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

final class NotificationRoutes {
    private static final String[] SECTIONS = { "target", "other", "activity", "friend", "invite" };

    private NotificationRoutes() {
    }

    static void register() {
        PlatformServer.route("GET", "/api/rest/notification/@app", NotificationRoutes::feed);
        PlatformServer.route("POST", "/api/rest/linkedfriend", call -> answerFriend(call, "friends_link_pending"));
        PlatformServer.route("POST", "/api/rest/requestfriend", call -> answerFriend(call, "friends_registration"));
        PlatformServer.route("POST", "/api/rest/markasread", NotificationRoutes::markAsRead);
        PlatformServer.route("GET", "/img/notification/(\\w+)\\.png", NotificationRoutes::image);
    }

    private static JsonObject notifications() {
        return PlatformServer.data.getAsJsonObject("notifications");
    }

    /** The section's entries of the calling user's feed (empty for what the feed lacks); null without a user. */
    private static JsonArray section(PlatformServer.Call call, String name) {
        String user = PeopleRoutes.userOf(call);
        if (user == null) {
            return null;
        }
        JsonObject feeds = notifications().getAsJsonObject("feeds");
        if (!feeds.has(user)) {
            feeds.add(user, new JsonObject());
        }
        JsonObject feed = feeds.getAsJsonObject(user);
        if (!feed.has(name)) {
            feed.add(name, new JsonArray());
        }
        return feed.getAsJsonArray(name);
    }

    private static PlatformServer.Reply noUser() {
        return PlatformServer.Reply.error(401, "{\"code\":401,\"message\":\"invalid access token\"}");
    }

    /** Each asked section (all without "fields") from "offset", at most "limit" entries, with "has_more". */
    private static PlatformServer.Reply feed(PlatformServer.Call call) throws Exception {
        String fields = call.params.get("fields");
        String limit = call.params.get("limit");
        int offset = call.params.containsKey("offset") ? Integer.parseInt(call.params.get("offset")) : 0;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject sections = new JsonObject();
        for (String name : fields == null ? SECTIONS : fields.split(",")) {
            JsonArray all = section(call, name);
            if (all == null) {
                return noUser();
            }
            int end = limit == null ? all.size() : Math.min(all.size(), offset + Integer.parseInt(limit));
            JsonArray entries = new JsonArray();
            for (int i = offset; i < end; i++) {
                JsonObject entry = all.get(i).getAsJsonObject().deepCopy();
                entry.addProperty("date", format.format(new Date(System.currentTimeMillis() - entry.remove("age").getAsLong() * 1000)));
                String image = entry.get("image").getAsString();
                entry.addProperty("image", image.isEmpty() ? "" : "http://127.0.0.1:" + PlatformServer.port() + "/img/notification/" + image + ".png");
                entries.add(entry);
            }
            JsonObject page = new JsonObject();
            page.add("entries", entries);
            page.addProperty("has_more", end < all.size() ? 1 : 0);
            sections.add(name, page);
        }
        JsonObject reply = new JsonObject();
        reply.add("entry", sections);
        return PlatformServer.Reply.json(reply);
    }

    /** Accepting a friend link or sending a friend request answers the notification, which leaves the feed. */
    private static PlatformServer.Reply answerFriend(PlatformServer.Call call, String namespace) {
        String key = call.json().get("key").getAsString();
        for (String name : SECTIONS) {
            JsonArray entries = section(call, name);
            if (entries == null) {
                return noUser();
            }
            for (JsonElement e : entries) {
                JsonObject entry = e.getAsJsonObject();
                if (entry.get("feed_key").getAsString().equals(key) && entry.get("namespace").getAsString().equals(namespace)) {
                    entries.remove(e);
                    JsonObject reply = new JsonObject();
                    reply.addProperty("key", key);
                    return PlatformServer.Reply.json(reply);
                }
            }
        }
        return PlatformServer.Reply.error(404, "{\"code\":404,\"message\":\"no such " + namespace + " notification\"}");
    }

    /** "type" names the section whose entries become read. */
    private static PlatformServer.Reply markAsRead(PlatformServer.Call call) {
        String type = call.json().get("type").getAsString();
        JsonArray entries = section(call, type);
        if (entries == null) {
            return noUser();
        }
        for (JsonElement e : entries) {
            e.getAsJsonObject().addProperty("unread", 0);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("type", type);
        return PlatformServer.Reply.json(reply);
    }

    private static PlatformServer.Reply image(PlatformServer.Call call) {
        JsonElement image = notifications().getAsJsonObject("images").get(call.match.group(1));
        if (image == null) {
            return PlatformServer.Reply.error(404, "{\"code\":404,\"message\":\"no such image\"}");
        }
        PlatformServer.Reply reply = new PlatformServer.Reply();
        reply.contentType = "image/png";
        reply.body = Base64.getDecoder().decode(image.getAsString());
        return reply;
    }
}
