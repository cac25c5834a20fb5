/*
 * STAND-IN server endpoints (see PlatformServer): auth area. OAuth 1.0a tokens (request token,
 * the sign-in page, access token), the logout page, and PIN-code sign-in by phone. State in
 * data "auth": tokens (access token -> user_id, secret), requestTokens, sessions (session cookie
 * -> user id), phones ("country-telno" -> user id), pins (phone -> pin, mode and the request
 * body) and outbox (the SMS and voice calls "sent" with the PIN). Users are the people data's.
 */
package standin;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.core.storage.CookieStorage;

import standin.PlatformServer.Call;
import standin.PlatformServer.Reply;

final class AuthRoutes {
    /** The app scheme of the stand-in's one app (applicationId 1000). */
    private static final String APP_SCHEME = "greeapp1000";
    /** The PIN-code SMS sender and body prefix (res/values/auth.xml lists them for the client). */
    private static final String SMS_SENDER = "5550100";
    private static final String SMS_PREFIX = "Your PIN code is ";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Random RANDOM = new Random();

    private AuthRoutes() {
    }

    static void register() {
        PlatformServer.route(null, "/oauth/request_token", call -> {
            String token = "rt-" + UUID.randomUUID();
            String secret = UUID.randomUUID().toString();
            JsonObject entry = new JsonObject();
            entry.addProperty("secret", secret);
            entry.addProperty("callback", oauth(call).get("oauth_callback"));
            auth("requestTokens").add(token, entry);
            return Reply.text("oauth_token=" + token + "&oauth_token_secret=" + secret
                    + "&oauth_callback_confirmed=true", "text/plain");
        });
        PlatformServer.route("GET", "/oauth/authorize", call -> {
            String token = call.params.get("oauth_token");
            JsonObject entry = auth("requestTokens").getAsJsonObject(token);
            if (entry == null) {
                return page(400, "Unknown request token.");
            }
            String callback = entry.get("callback").getAsString();
            String userId = call.params.get("user_id");
            if (userId == null) {
                return page(200, "<form action=\"/oauth/authorize\"><input type=\"hidden\" name=\"oauth_token\" value=\""
                        + token + "\">User id <input name=\"user_id\"> <button>Sign in</button></form>"
                        + "<a href=\"" + callback + "?cancel=1\">Cancel</a>");
            }
            if (PeopleRoutes.user(userId) == null) {
                return redirect(callback + "?error=unknown_user");
            }
            String verifier = String.valueOf(100000 + RANDOM.nextInt(900000));
            entry.addProperty("verifier", verifier);
            entry.addProperty("user_id", userId);
            return redirect(callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        });
        PlatformServer.route(null, "/oauth/access_token", call -> {
            // Only oauth_token and oauth_verifier are read from the Authorization header. Its
            // signature, timestamp and nonce are never checked here, unlike an OAuth 1.0a server,
            // which must verify them before issuing an access token.
            Map<String, String> oauth = oauth(call);
            JsonObject entry = auth("requestTokens").getAsJsonObject(oauth.get("oauth_token"));
            if (entry == null || !entry.has("verifier") || !entry.get("verifier").getAsString().equals(oauth.get("oauth_verifier"))) {
                return Reply.error(401, "{\"code\":401,\"message\":\"request token not authorized\"}");
            }
            auth("requestTokens").remove(oauth.get("oauth_token"));
            JsonObject issued = issueToken(entry.get("user_id").getAsString());
            return Reply.text("oauth_token=" + issued.get("oauth_token").getAsString() + "&oauth_token_secret="
                    + issued.get("oauth_token_secret").getAsString() + "&user_id=" + issued.get("user_id").getAsString(), "text/plain");
        });
        PlatformServer.route("GET", "/logout", call -> {
            String session = cookie(call);
            if (session != null) {
                auth("sessions").remove(session);
            }
            return redirect(APP_SCHEME + "://logout").header("Set-Cookie", CookieStorage.getGssIdKey() + "=; Max-Age=0; Path=/");
        });
        PlatformServer.route("POST", "/pincode/(register|upgrade|reauthorize)", call -> {
            JsonObject body = call.json();
            String phone = phone(body);
            String refused = refuse(call.match.group(1), body, phone);
            if (refused != null) {
                return Reply.error(400, "{\"code\":400,\"message\":\"" + refused + "\"}");
            }
            String pin = String.format("%04d", RANDOM.nextInt(10000));
            JsonObject entry = new JsonObject();
            entry.addProperty("pin", pin);
            entry.addProperty("mode", call.match.group(1));
            entry.add("request", body);
            auth("pins").add(phone, entry);
            JsonObject message = new JsonObject();
            message.addProperty("to", phone);
            message.addProperty("via", body.has("is_ivr") ? "ivr" : "sms");
            message.addProperty("from", SMS_SENDER);
            message.addProperty("body", SMS_PREFIX + pin);
            PlatformServer.data.getAsJsonObject("auth").getAsJsonArray("outbox").add(message);
            return Reply.json(new JsonObject());
        });
        PlatformServer.route("POST", "/pincode/(register|upgrade|reauthorize)/commit", call -> {
            JsonObject body = call.json();
            String mode = call.match.group(1);
            String phone = phone(body);
            JsonObject entry = auth("pins").getAsJsonObject(phone);
            if (entry == null || !entry.get("mode").getAsString().equals(mode) || !body.has("pincode")
                    || !entry.get("pin").getAsString().equals(body.get("pincode").getAsString())) {
                return Reply.error(400, "{\"code\":400,\"message\":\"wrong pincode\"}");
            }
            auth("pins").remove(phone);
            String userId;
            if (mode.equals("register")) {
                userId = PeopleRoutes.addUser(body.has("nick_name") ? body.get("nick_name").getAsString() : null);
                auth("phones").addProperty(phone, userId);
            } else if (mode.equals("upgrade")) {
                userId = body.get("user_id").getAsString();
                auth("phones").addProperty(phone, userId);
            } else {
                userId = auth("phones").get(phone).getAsString();
            }
            String session = UUID.randomUUID().toString();
            auth("sessions").addProperty(session, userId);
            return Reply.json(issueToken(userId)).header("Set-Cookie", CookieStorage.getGssIdKey() + "=" + session + "; Path=/");
        });
    }

    /** Why a PIN request is refused, or null. */
    private static String refuse(String mode, JsonObject body, String phone) {
        if (!body.has("country") || !body.has("telno")) {
            return "country and telno are required";
        }
        if (mode.equals("register") && auth("phones").has(phone)) {
            return "the number is registered already";
        }
        if (mode.equals("upgrade") && (!body.has("user_id") || PeopleRoutes.user(body.get("user_id").getAsString()) == null)) {
            return "unknown user";
        }
        if (mode.equals("reauthorize") && !auth("phones").has(phone)) {
            return "the number is not registered";
        }
        return null;
    }

    /** A new access token for the user, kept in "tokens": {oauth_token, oauth_token_secret, user_id}. */
    private static JsonObject issueToken(String userId) {
        String token = "at-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        JsonObject entry = new JsonObject();
        entry.addProperty("user_id", userId);
        entry.addProperty("secret", secret);
        auth("tokens").add(token, entry);
        JsonObject answer = new JsonObject();
        answer.addProperty("oauth_token", token);
        answer.addProperty("oauth_token_secret", secret);
        answer.addProperty("user_id", userId);
        return answer;
    }

    private static JsonObject auth(String key) {
        return PlatformServer.data.getAsJsonObject("auth").getAsJsonObject(key);
    }

    private static String phone(JsonObject body) {
        return (body.has("country") ? body.get("country").getAsString() : "") + "-"
                + (body.has("telno") ? body.get("telno").getAsString() : "");
    }

    /** The oauth_* parameters of the request's Authorization header. */
    private static Map<String, String> oauth(Call call) {
        Map<String, String> params = new TreeMap<>();
        String header = call.headers.get("authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                params.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String cookie(Call call) {
        String cookies = call.headers.get("cookie");
        if (cookies != null) {
            for (String item : cookies.split(";\\s*")) {
                if (item.startsWith(CookieStorage.getGssIdKey() + "=")) {
                    return item.substring(item.indexOf('=') + 1);
                }
            }
        }
        return null;
    }

    private static Reply page(int status, String html) {
        Reply reply = Reply.text("<html><body>" + html + "</body></html>", "text/html; charset=utf-8");
        reply.status = status;
        return reply;
    }

    private static Reply redirect(String location) {
        Reply reply = page(302, "<a href=\"" + location + "\">Continue</a>");
        return reply.header("Location", location);
    }
}
