package net.talveren.asdk.core.notifications;

import android.content.res.Resources;
import android.text.format.DateUtils;

import java.util.Calendar;

import net.talveren.asdk.core.RR;

/**
 * A notification's time shown relative to now: "just now", then minutes, hours and days ago.
 */
public class FormatDate {
    private String mResult;

    public FormatDate(Resources res, Calendar date) {
        long minutes = (System.currentTimeMillis() - date.getTimeInMillis()) / DateUtils.MINUTE_IN_MILLIS;
        // A time in the future (a clock ahead of this one) also counts as now.
        if (minutes < 1) {
            mResult = res.getString(RR.string("gree_notification_date_now"));
        } else if (minutes < 60) {
            mResult = res.getString(RR.string("gree_notification_date_minutes"), minutes);
        } else if (minutes < 60 * 24) {
            mResult = res.getString(RR.string("gree_notification_date_hours"), minutes / 60);
        } else {
            mResult = res.getString(RR.string("gree_notification_date_days"), minutes / (60 * 24));
        }
    }

    public String getResult() {
        return mResult;
    }
}
