package net.talveren.asdk.api;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.util.CoreData;

import org.xmlpull.v1.XmlPullParser;

/**
 * The platform's entrance: settings, the activity popups are shown over, the signed-in user.
 */
public class GreePlatform {
    private static final String TAG = "GreePlatform";

    private static Activity sActivity;
    private static GreeUser sLocalUser;

    /**
     * Reads the settings, <entry name="key">value</entry> items of the given XML resource, into
     * CoreData; entries of options override them.
     */
    public static void initialize(Context context, int xmlResId, Map<String, Object> options) {
        Core.getInstance().setContext(context);
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    CoreData.put(parser.getAttributeValue(null, "name"), parser.nextText());
                }
            }
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
        } finally {
            parser.close();
        }
        if (options != null) {
            for (Map.Entry<String, Object> option : options.entrySet()) {
                CoreData.put(option.getKey(), String.valueOf(option.getValue()));
            }
        }
        // A stored token is signed in already: its user is loaded as after a sign-in.
        if (Authorizer.isAuthorized()) {
            Authorizer.loadLocalUser(null, null);
        }
    }

    /**
     * Remembers the activity the SDK shows its popups over.
     */
    public static void activityOnCreate(Activity activity, boolean isGameActivity) {
        sActivity = activity;
    }

    public static Activity getCurrentActivity() {
        return sActivity;
    }

    /**
     * @return the signed-in user, or null
     */
    public static GreeUser getLocalUser() {
        return sLocalUser;
    }

    public static void setLocalUser(GreeUser user) {
        sLocalUser = user;
    }
}
