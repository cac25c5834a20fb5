package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's OAuth access token on the device, so a later start is signed in.
 * A null value removes the entry.
 */
public class OAuthStorage {
    private final SharedPreferences mPrefs;

    public OAuthStorage(Context context) {
        mPrefs = context.getSharedPreferences("oauth", Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
        mPrefs.edit().putString("token", token).commit();
    }

    public void setSecret(String secret) {
        mPrefs.edit().putString("secret", secret).commit();
    }

    public void setUserId(String userId) {
        mPrefs.edit().putString("user_id", userId).commit();
    }

    public String getToken() {
        return mPrefs.getString("token", null);
    }

    public String getSecret() {
        return mPrefs.getString("secret", null);
    }
}
