/*
 * Runs the shared setup activity for billing. setup opens it at a relogin URL built from the
 * billing relogin base, the user key and the user id. relogin first opens it at the logout URL
 * and, on success, clears the notification counts and runs setup again with no listener. The
 * overrides show the dismiss button on every page and request a UUID for any page under the
 * relogin base, deferring to the parent class otherwise.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.SetupActivity;
import net.talveren.asdk.core.notifications.NotificationCounts;
import net.talveren.asdk.core.util.Url;

public class BillingSetupActivity extends SetupActivity {
    public static void setup(Context context, SetupListener listener) {
        setup(context, new Intent(context, BillingSetupActivity.class), createReloginUrl(), listener);
    }

    public static void relogin(final Context context) {
        setup(context, new Intent(context, BillingSetupActivity.class),
                Url.getLogoutUrl(), new SetupListener() {
                    @Override
                    public void onSuccess() {
                        Injector.getInstance(NotificationCounts.class).clearCounts();

                        // A null listener means the outcome of the second setup is not observed.
                        setup(context, null);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    private static String createReloginUrl() {
        // The parameters are joined with "&", so the base URL must already hold a query string.
        // Key "k" and id "7" append "&context=k&user_id=7".
        return BillingUrl.getReloginUrl() + "&context="
                + AuthorizeContext.getUserKey() + "&user_id="
                + CallerInfo.getUserId();
    }

    @Override
    protected boolean needDismissButton(String url) {

        return true;
    }

    @Override
    protected boolean needUuid(String url) {
        // A prefix match, so any page under the relogin base, query included, gets a UUID.
        if (url.startsWith(BillingUrl.getReloginUrl())) {
            return true;
        }

        return super.needUuid(url);
    }
}
