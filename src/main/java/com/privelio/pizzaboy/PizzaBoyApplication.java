/*
 * Keeps the application's Resources and Context in static fields set during onCreate, initializes
 * GreePlatform with the app's XML config, and offers two static toast helpers that use the stored
 * context. The getters and both helpers read those static fields. Before the Application's
 * onCreate has run, the getters return null and the helpers fail, catching and logging the error.
 */
package com.privelio.pizzaboy;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.talveren.asdk.api.GreePlatform;

public class PizzaBoyApplication extends Application {
    private static Resources resources = null;
    private static Context appContext = null;
    
    private static String logTag = "GreeApplication";
    
    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        GreePlatform.initialize(this.getApplicationContext(), R.xml.gree_config, null);
    }
    
    public static Resources getResourcesObject() {
        return resources;
    }
    
    public static Context getContextObject() {
        return appContext;
    }
    
    public static void logToastText(String preMsg, String msg) {
        try {
            // The toast is created with empty text and the real text is set afterwards. Any
            // exception, such as one caused by a null context, is caught and logged as a warning
            // instead of being thrown. Example: preMsg "Save" and msg "ok" show "Save: ok".
            Toast toast = Toast.makeText(appContext, "" , Toast.LENGTH_SHORT);
            toast.setText(preMsg+": "+msg);
            toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            toast.show();
        } catch (Exception e) {
            Log.w(logTag, e.toString());
        }
    }
    
    public static void notificationToast(String title, String msg, int duration) {
        try {
            Toast toast = Toast.makeText(appContext, "" , Toast.LENGTH_SHORT);
            LayoutInflater inflater = LayoutInflater.from(appContext);
            // The custom layout is inflated without a parent, and only its toast_layout_root view
            // is handed to the toast. The duration argument replaces the LENGTH_SHORT given at
            // creation.
            View view = inflater.inflate(R.layout.toast_layout, null);
            View viewRoot = view.findViewById(R.id.toast_layout_root);
            ImageView image = (ImageView)view.findViewById(R.id.toast_image);
            image.setImageResource(R.drawable.app_notification_logo);
            TextView text = (TextView) view.findViewById(R.id.toast_title);
            text.setText(title);
            text = (TextView) view.findViewById(R.id.toast_text);
            text.setText(msg);
            toast.setGravity(Gravity.LEFT | Gravity.TOP, 0, 0);
            toast.setDuration(duration);
            toast.setView(viewRoot);
            toast.show();
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }
    }
}
