/*
 * STAND-IN server endpoints (see PlatformServer): billing area. State in data "billing":
 * resources (the wallet's resource map: type -> file name -> path on this server), files (file
 * name -> content), products (product id -> name), userStatus (user id -> the user's purchase
 * status; none means 0, may buy) and commits (order id -> the committed order). Pages: the coin
 * shop (a link per product, the history, close) and relogin, both ending on app-scheme URLs.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import standin.PlatformServer.Reply;

final class BillingRoutes {
    private BillingRoutes() {
    }

    static void register() {
        PlatformServer.route("GET", "/billing/resources", call -> {
            JsonObject map = billing().getAsJsonObject("resources");
            if (map == null) {
                return Reply.error(404, "{\"code\":404,\"message\":\"no resources\"}");
            }
            JsonObject reply = new JsonObject();
            for (Map.Entry<String, JsonElement> type : map.entrySet()) {
                JsonObject files = new JsonObject();
                for (Map.Entry<String, JsonElement> file : type.getValue().getAsJsonObject().entrySet()) {
                    files.addProperty(file.getKey(), "http://127.0.0.1:" + PlatformServer.port() + file.getValue().getAsString());
                }
                reply.add(type.getKey(), files);
            }
            return Reply.json(reply);
        });
        PlatformServer.route("GET", "/billing/files/(.+)", call -> {
            JsonElement file = billing().getAsJsonObject("files").get(call.match.group(1));
            return file == null ? Reply.error(404, "{\"code\":404,\"message\":\"no such file\"}")
                    : Reply.text(file.getAsString(), "text/html; charset=utf-8");
        });
        // Status 0: committed; -1: an order was committed before; -2: the signed data is not valid.
        PlatformServer.route("POST", "/billing/commit", call -> {
            JsonObject commits = billing().getAsJsonObject("commits");
            int status = 0;
            try {
                JsonObject signedData = JsonParser.parseString(call.json().get("json").getAsString()).getAsJsonObject();
                for (JsonElement order : signedData.getAsJsonArray("orders")) {
                    String orderId = order.getAsJsonObject().get("orderId").getAsString();
                    if (commits.has(orderId)) {
                        status = -1;
                    } else {
                        commits.add(orderId, order);
                    }
                }
            } catch (RuntimeException e) {
                status = -2;
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", String.valueOf(status));
            reply.addProperty("message", status == 0 ? "ok" : status == -1 ? "committed already" : "invalid signed data");
            return Reply.json(reply);
        });
        PlatformServer.route("GET", "/api/rest/userstatus/@me/@self", call -> {
            String userId = PeopleRoutes.userOf(call);
            if (userId == null) {
                return Reply.error(401, "{\"code\":401,\"message\":\"not signed in\"}");
            }
            JsonObject entry = billing().getAsJsonObject("userStatus").getAsJsonObject(userId);
            entry = entry == null ? new JsonObject() : entry.deepCopy();
            if (!entry.has("user_status")) {
                entry.addProperty("user_status", "0");
            }
            entry.addProperty("user_id", userId);
            JsonObject reply = new JsonObject();
            reply.add("entry", entry);
            return Reply.json(reply);
        });
        PlatformServer.route("GET", "/api/rest/products/@app", call -> {
            JsonArray entry = new JsonArray();
            for (Map.Entry<String, JsonElement> product : billing().getAsJsonObject("products").entrySet()) {
                JsonObject item = new JsonObject();
                item.addProperty("product_id", product.getKey());
                item.addProperty("name", product.getValue().getAsString());
                entry.add(item);
            }
            JsonObject reply = new JsonObject();
            reply.add("entry", entry);
            return Reply.json(reply);
        });
        PlatformServer.route("GET", "/billing/coinshop", call -> {
            String scheme = "greeapp" + call.params.get("app_id") + "://";
            StringBuilder html = new StringBuilder("<h1>Coin Shop</h1><ul>");
            for (Map.Entry<String, JsonElement> product : billing().getAsJsonObject("products").entrySet()) {
                html.append("<li><a href=\"").append(scheme).append("purchase?product_id=").append(product.getKey())
                        .append("\">").append(product.getValue().getAsString()).append("</a></li>");
            }
            html.append("</ul><a href=\"").append(scheme).append("wallet-deposit-history\">Purchase history</a> <a href=\"")
                    .append(scheme).append("close\">Close</a>");
            return page(200, html.toString());
        });
        // Sign in again as the user the shop was opened for; the page ends on <app scheme>://relogin.
        PlatformServer.route("GET", "/billing/relogin", call -> {
            String scheme = "greeapp" + call.params.get("app_id") + "://relogin";
            String userId = call.params.get("user_id");
            if (!call.params.containsKey("context") || !call.params.containsKey("uuid")) {
                return page(400, "<a href=\"" + scheme + "?error=bad_request\">Back</a>");
            }
            if (PeopleRoutes.user(userId) == null) {
                return page(404, "<a href=\"" + scheme + "?error=unknown_user\">Back</a>");
            }
            return page(200, "Sign in again as " + PeopleRoutes.user(userId).get("nickname").getAsString()
                    + "? <a href=\"" + scheme + "?user_id=" + userId + "\">Sign in</a> <a href=\"" + scheme
                    + "?cancel=1\">Cancel</a>");
        });
    }

    private static JsonObject billing() {
        return PlatformServer.data.getAsJsonObject("billing");
    }

    private static Reply page(int status, String html) {
        Reply reply = Reply.text("<html><body>" + html + "</body></html>", "text/html; charset=utf-8");
        reply.status = status;
        return reply;
    }
}
