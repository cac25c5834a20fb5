/*
 * Encrypts the session cookie with AES/GCM and stores the IV and ciphertext as Base64, joined by a
 * colon, in one private preferences file, decrypting it only for the server's host. Both
 * directions use the key from key(), which is generated on first use and saved in a second file.
 */
package net.talveren.asdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

/**
 * The session cookie of the server ("gssid=..."), kept on the device encrypted with AES/GCM. The
 * key is made once and kept in the application's private storage.
 */
public class CookieStorage {
    private static final String TAG = "CookieStorage";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    public static String getGssIdKey() {
        return "gssid";
    }

    public static void setSessionsWithEncrypt(String cookie) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // With no parameters given, the cipher picks a random IV; it is stored next to the
            // data because decryption needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] data = cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8));
            prefs("gree_session").edit().putString("session", encode(cipher.getIV()) + ":" + encode(data)).commit();
        } catch (GeneralSecurityException e) {
            GLog.printStackTrace(TAG, e);
        }
    }

    /**
     * @return the session cookie when host is the server's and one is stored, else null
     */
    public static String getCookieFor(String host) {
        String stored = prefs("gree_session").getString("session", null);
        // Only an exact match with the host of the configured server URL gets the cookie; other
        // hosts get null before any decryption.
        if (stored == null || !host.equals(Uri.parse(CoreData.get("serverUrl")).getHost())) {
            return null;
        }
        // Base64 output contains no colon, so parts[0] is the IV and parts[1] the ciphertext.
        String[] parts = stored.split(":");
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // A value altered after writing, or written under another key, fails the 128-bit tag
            // check in doFinal, and the catch returns null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            GLog.printStackTrace(TAG, e);
            return null;
        }
    }

    private static SecretKey key() throws GeneralSecurityException {
        SharedPreferences prefs = prefs("gree_session_key");
        String stored = prefs.getString("key", null);
        if (stored != null) {
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        SecretKey key = generator.generateKey();
        // The key is saved before it is used, so a cookie encrypted with it can be decrypted on
        // later reads.
        prefs.edit().putString("key", encode(key.getEncoded())).commit();
        return key;
    }

    private static SharedPreferences prefs(String name) {
        return Core.getInstance().getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
