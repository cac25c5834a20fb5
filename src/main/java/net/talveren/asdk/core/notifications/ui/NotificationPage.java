package net.talveren.asdk.core.notifications.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.notifications.NotificationCallback;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.json.JSONObject;

/**
 * The notification list: a tab per notification type above the stored notifications of that
 * type. The stored rows show at once; the feed is then fetched again and the list reloaded.
 */
public class NotificationPage extends Activity implements NotificationCallback {
    private static final String TAG = "NotificationPage";

    /**
     * The stored sections listed for each notification type: 0 this game (and its invitations),
     * 1 other apps, 2 activity, 3 friends.
     */
    private static final String[][] SECTIONS = {
        { "target", "invite" }, { "other" }, { "activity" }, { "friend" }
    };

    private NotificationAdapter mAdapter;

    private OnResponseCallback<String> mMarkAsReadCallback = new OnResponseCallback<String>() {
        @Override
        public void onSuccess(int responseCode, HeaderIterator headers, String response) {
        }

        @Override
        public void onFailure(int responseCode, HeaderIterator headers, String response) {
            GLog.e(TAG, response);
        }
    };

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationPage.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new NotificationAdapter(this, getResources().getDisplayMetrics());
        mAdapter.addCallback(this);

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tabs = new LinearLayout(this);
        String[] names = getResources().getStringArray(RR.array("gree_notification_tabs"));
        for (int i = 0; i < names.length; i++) {
            final int type = i;
            Button tab = new Button(this);
            tab.setText(names[i]);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    show(type);
                    markAsRead();
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(tabs);
        ListView list = new ListView(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(mAdapter);
        page.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);

        show(0);
        refresh();
    }

    private void show(int type) {
        mAdapter.mNotificationType = type;
        mAdapter.loadNotifications();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tells the server the listed notifications were seen, once they have been shown unread.
     * Friend notifications stay unread, as they wait for an answer.
     */
    private void markAsRead() {
        if (mAdapter.mNotificationType != 3) {
            for (String section : SECTIONS[mAdapter.mNotificationType]) {
                mAdapter.markAsRead(section, mMarkAsReadCallback);
            }
        }
    }

    private void refresh() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("limit", NotificationAdapterBase.LOAD_LIMIT);
        new NotificationDownloader(this, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                // The downloader stores the feed on an AsyncTask it starts once this call returns.
                // AsyncTasks run one after another, so a task started after that one (next on this
                // looper) ends once the rows are stored; the list is then reloaded.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... none) {
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                show(mAdapter.mNotificationType);
                                markAsRead();
                            }
                        }.execute();
                    }
                });
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                // The stored rows stay listed; the downloader has logged the failure.
            }
        }, mAdapter).execute(params);
    }

    /** A tapped notification opens its page. */
    @Override
    public void onNotificationClick(JSONObject json) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("url"))));
    }

    static class NotificationAdapter extends NotificationAdapterBase {
        /** Shown for rows stored without an image. */
        private Bitmap mPlaceholder = Bitmap.createBitmap(new int[] { Color.LTGRAY }, 1, 1,
                Bitmap.Config.ARGB_8888);

        NotificationAdapter(Context context, DisplayMetrics metrics) {
            super(context, metrics, new ArrayList<NotificationData>());
        }

        /**
         * Lists the newest stored page of each section of the current type, under a heading per
         * section where there are several. A full page is followed by the autopagerize cell that
         * loads the next one from the server (only the single-section types have pages there);
         * no rows at all by the no-notification cell.
         */
        @Override
        public int loadNotifications() {
            mDisplayObjects.clear();
            SQLiteDatabase db = Injector.getInstance(JSONStorage.class).getReadableDatabase();
            String[] sections = SECTIONS[mNotificationType];
            mContentCount = 0;
            for (String section : sections) {
                if (sections.length > 1) {
                    NotificationData separator = new NotificationData();
                    separator.cellType = CELL_TYPE_SEPARATOR;
                    separator.text = getContext().getString(RR.string("gree_notification_section_" + section));
                    mDisplayObjects.add(separator);
                }
                mContentCount += loadByFilter(db, "notification_" + section, mPlaceholder, LOAD_LIMIT);
            }
            if (mContentCount == 0) {
                addNoNotification();
            } else if (sections.length == 1 && mContentCount >= LOAD_LIMIT) {
                NotificationData next = new NotificationData();
                next.cellType = CELL_TYPE_AUTOPAGERIZE;
                next.offset = LOAD_LIMIT;
                mDisplayObjects.add(next);
            }
            return mContentCount;
        }
    }
}
