package net.talveren.asdk.api.ui;

import java.util.Map;

import net.talveren.asdk.core.util.CoreData;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the platform's dashboard page in the browser: type 1 the achievements, type 3 a
 * leaderboard, with the options as its query.
 */
public class Dashboard {

    public static void launch(Activity activity, int type, Map<String, Object> options) {
        Uri.Builder url = Uri.parse(CoreData.get("serverUrl") + "/dashboard").buildUpon();
        url.appendQueryParameter("type", Integer.toString(type));
        for (Map.Entry<String, Object> option : options.entrySet()) {
            url.appendQueryParameter(option.getKey(), String.valueOf(option.getValue()));
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, url.build()));
    }
}
