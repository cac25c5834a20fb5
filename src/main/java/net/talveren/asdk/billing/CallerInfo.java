package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.core.RR;

/**
 * Who launched a billing activity: the application and user named in the launching intent
 * ("app_id", "user_id").
 */
public class CallerInfo {

    private static String sAppId;
    private static String sUserId;

    /**
     * @return false when the intent lacks either extra
     */
    public static boolean initialize(Intent intent) {
        sAppId = intent.getStringExtra("app_id");
        sUserId = intent.getStringExtra("user_id");
        return !TextUtils.isEmpty(sAppId) && !TextUtils.isEmpty(sUserId);
    }

    /**
     * Tells the user that the activity was launched without its caller; the listener runs on OK.
     */
    public static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(RR.string("gree_alert_error_title"))
                .setMessage(RR.string("gree_intent_error_message"))
                .setPositiveButton(android.R.string.ok, listener).setCancelable(false).show();
    }

    public static String getUserId() {
        return sUserId;
    }

    public static String getAppId() {
        return sAppId;
    }

    /**
     * @return true when the caller's user is the one signed in
     */
    public static boolean isValidUserId() {
        GreeUser user = GreePlatform.getLocalUser();
        return null != user && sUserId.equals(user.id);
    }
}
