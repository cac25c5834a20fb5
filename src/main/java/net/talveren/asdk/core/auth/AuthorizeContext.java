package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import net.talveren.asdk.core.Core;

/**
 * The context of sign-in requests: a key made once per install and sent with them.
 */
public class AuthorizeContext {
    public static String getUserKey() {
        SharedPreferences prefs = Core.getInstance().getContext().getSharedPreferences("auth_context", Context.MODE_PRIVATE);
        String key = prefs.getString("user_key", null);
        if (key == null) {
            key = UUID.randomUUID().toString();
            prefs.edit().putString("user_key", key).commit();
        }
        return key;
    }
}
