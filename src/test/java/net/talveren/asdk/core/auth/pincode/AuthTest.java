/*
 * Drives PIN sign-in end to end on Robolectric. Pincode asks for a PIN by SMS or voice call,
 * PlatformServer records the request and any outgoing message in its JSON data, and a commit with
 * that PIN signs the user in. The tests confirm the sign-in through Authorizer, the server's token
 * and phone tables, and CookieStorage. Every listener appends one line to the shared events list,
 * so Await.until on its size puts the asynchronous steps in order. Incoming SMS is simulated by
 * building a PDU and broadcasting it to an SmsReceiver, which appends each code it extracts to
 * codes.
 */
package net.talveren.asdk.core.auth.pincode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.privelio.pizzaboy.AuthHelper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import testsupport.Await;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Outcomes of requests and commits in the order they answer: "sent", "committed", or the
     * status and body on failure. Tests wait on its size and compare its string form.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * PIN codes the SmsReceiver pulled out of delivered messages, one entry per accepted SMS; a
     * rejected sender or a message without a clean digit run adds nothing.
     */
    private final List<String> codes = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() throws Exception {
        PlatformServer.start();
        // The SDK's context, used below to register receivers and send broadcasts.
        context = Core.getInstance().getContext();
    }

    private Pincode.RequestListener requestListener() {
        return new Pincode.RequestListener() {
            public void onSuccess() {
                events.add("sent");
            }

            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                // Produces strings such as "400 {"code":400,"message":"wrong pincode"}", which
                // serverErrorsReachListener matches exactly.
                events.add(statusCode + " " + response);
            }
        };
    }

    private Pincode.CommitListener commitListener() {
        return new Pincode.CommitListener() {
            public void onSuccess() {
                events.add("committed");
            }

            public void onFailure(int statusCode, HeaderIterator headers, String response) {
                events.add(statusCode + " " + response);
            }
        };
    }

    private static JsonObject auth(String key) {
        // Reads one table of the server's auth data, such as "pins", "tokens", "phones" or
        // "sessions"; phone keys join country code and number with a dash, as in "81-9011112222".
        return PlatformServer.data.getAsJsonObject("auth").getAsJsonObject(key);
    }

    /** A GSM SMS-DELIVER PDU from a numeric sender, body in UCS-2. */
    private static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length byte here is the sender's digit count, not its byte count: 7 for "5550100".
        out.writeBytes(new byte[] {0, 4, (byte) from.length(), (byte) 0x81});
        // Digits are packed two per byte, so an odd count is padded with F: "5550100" becomes
        // "5550100F".
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written with its second digit in the high nibble: "50" becomes 0x05 and
            // "0F" becomes 0xF0.
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        out.writeBytes(new byte[] {0, 8, 0x42, 0x10, 0x10, 0, 0, 0, 0});
        // UTF-16 big-endian gives two bytes per character, so "PIN: 4321" (9 characters) is
        // preceded by a length byte of 18.
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    /** Delivers an SMS to a receiver registered as the SDK's sign-in screen would. */
    private void sms(String from, String body) {
        // A new receiver for each message, registered only for this one delivery, so each call
        // stands alone; its callback appends the extracted code to codes.
        SmsReceiver receiver = new SmsReceiver(code -> codes.add(code));
        context.registerReceiver(receiver, receiver.getIntentFilter());
        // The PDU travels in the "pdus" extra as an array of one element.
        context.sendBroadcast(new Intent(SmsReceiver.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[] {pdu(from, body)}));
        // The broadcast is delivered on the main looper, so the looper must be idled before
        // unregistering; otherwise the receiver never sees the message.
        shadowOf(Looper.getMainLooper()).idle();
        context.unregisterReceiver(receiver);
    }

    @Test
    public void registerBySmsPin() {
        // The birth date goes to the server zero-padded as strings: 1990, 3, 7 arrives as year
        // "1990", month "03", day "07".
        new Pincode().requestSMS(null, "81", "9011112222", 1990, 3, 7, 0, requestListener());
        Await.until(() -> events.size() == 1);
        JsonObject request = auth("pins").getAsJsonObject("81-9011112222").getAsJsonObject("request");
        assertEquals("{\"year\":\"1990\",\"month\":\"03\",\"day\":\"07\"}", request.get("birth").toString());
        // The first message in the server's outbox is replayed as an incoming SMS, so the commit
        // uses a PIN that came back through SmsReceiver rather than one read from the server data.
        JsonArray outbox = PlatformServer.data.getAsJsonObject("auth").getAsJsonArray("outbox");
        JsonObject message = outbox.get(0).getAsJsonObject();
        sms(message.get("from").getAsString(), message.get("body").getAsString());

        new Pincode().commit(null, "81", "9011112222", codes.get(0), "Newbie", 1990, 3, 7, 0, commitListener());
        Await.until(() -> events.size() == 2);
        assertEquals("[sent, committed]", events.toString());
        String userId = auth("tokens").getAsJsonObject(Authorizer.getOAuthAccessToken()).get("user_id").getAsString();
        assertEquals(userId, auth("phones").get("81-9011112222").getAsString());
        assertTrue(CookieStorage.getCookieFor("127.0.0.1").matches("gssid=.+"));
    }

    @Test
    public void upgradeByIvrThenReauthorize() {
        new Pincode().requestIVR("1", "81", "9033334444", 1990, 0, 7, 1, requestListener());
        Await.until(() -> events.size() == 1);
        JsonObject pin = auth("pins").getAsJsonObject("81-9033334444");
        // With month 0 the request carries no birth entry at all, and the voice-call path marks it
        // with is_ivr 1.
        assertFalse(pin.getAsJsonObject("request").has("birth"));
        assertEquals(1, pin.getAsJsonObject("request").get("is_ivr").getAsInt());
        new Pincode().commit("1", "81", "9033334444", pin.get("pin").getAsString(), "", 0, 0, 0, 1, commitListener());
        Await.until(() -> events.size() == 2);
        // A commit with "1" as the first argument succeeds without leaving the client authorized;
        // the SMS round below, with null there, does sign in, and its token belongs to user 1.
        assertFalse(Authorizer.isAuthorized());

        new Pincode().requestSMS(null, "81", "9033334444", 0, 0, 0, 2, requestListener());
        Await.until(() -> events.size() == 3);
        // Fetched again so the commit uses whatever PIN the second request left under this number.
        pin = auth("pins").getAsJsonObject("81-9033334444");
        new Pincode().commit(null, "81", "9033334444", pin.get("pin").getAsString(), null, 0, 0, 0, 2, commitListener());
        Await.until(() -> events.size() == 4);
        assertEquals("[sent, committed, sent, committed]", events.toString());
        assertEquals("1", auth("tokens").getAsJsonObject(Authorizer.getOAuthAccessToken()).get("user_id").getAsString());
    }

    /** A sign-out after a PIN sign-in hands the session cookie to the logout page, which ends the server's session. */
    @Test
    public void signOutEndsTheServerSession() throws Exception {
        new Pincode().requestSMS(null, "81", "9077778888", 1990, 3, 7, 0, requestListener());
        Await.until(() -> events.size() == 1);
        String pin = auth("pins").getAsJsonObject("81-9077778888").get("pin").getAsString();
        new Pincode().commit(null, "81", "9077778888", pin, "Newbie", 1990, 3, 7, 0, commitListener());
        Await.until(() -> events.size() == 2);
        // A PIN sign-in creates exactly one server session; the sign-out below must remove it.
        assertEquals(1, auth("sessions").size());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AuthHelper.getInstance().logOut(game);
        net.talveren.asdk.api.auth.AuthTest.page(game, "");
        assertEquals(0, auth("sessions").size());
    }

    @Test
    public void serverErrorsReachListener() {
        // Both calls run at the same time, so the assertions check membership, not order; this
        // number is already registered on the server, and "0000" is a wrong PIN for the other one.
        new Pincode().requestSMS(null, "81", "9000000001", 0, 0, 0, 0, requestListener());
        new Pincode().commit(null, "81", "9055556666", "0000", null, 0, 0, 0, 0, commitListener());
        Await.until(() -> events.size() == 2);
        assertTrue(events.toString(), events.contains("400 {\"code\":400,\"message\":\"the number is registered already\"}"));
        assertTrue(events.toString(), events.contains("400 {\"code\":400,\"message\":\"wrong pincode\"}"));
        // Neither failure may leave the client authorized.
        assertFalse(Authorizer.isAuthorized());
    }

    @Test
    public void smsReadOnlyFromKnownSenders() {
        // With no sender list configured, 5550100 is accepted and 5550199 is not; the PIN is the
        // digit run wherever it sits, so "valid 10 min" adds nothing and "12a4" yields no code.
        sms("5550100", "Your PIN code is 1234, valid 10 min");
        sms("5550100", "5678 is your code");
        sms("5550199", "Your PIN code is 1111");
        sms("5550100", "PIN: 12a4");
        // A JSON array in smsSenderIds replaces the accepted senders: 778 passes, and 5550100,
        // accepted above, is now ignored.
        CoreData.put("smsSenderIds", "[\"777\",\"778\"]");
        try {
            sms("778", "PIN: 4321");
            sms("5550100", "PIN: 9999");
        } finally {
            // Cleared in finally so a failing delivery does not leave the sender list set.
            CoreData.put("smsSenderIds", null);
        }
        assertEquals("[1234, 5678, 4321]", codes.toString());
    }
}
