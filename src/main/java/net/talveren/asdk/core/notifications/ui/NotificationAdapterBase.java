/*
 * Backs a notification list with rows of several kinds: normal entries, separators, "see all", an
 * empty-list notice, and a paging spinner. Rows live in one shared list. loadByFilter fills it
 * from the local json_data table, and autopagerize fills it from paged server requests; network
 * callbacks and friend-button clicks also change it, and each change is followed by
 * notifyDataSetChanged. For a normal row, getView fills the message template from its "data"
 * objects and turns emoji tags into img tags before rendering them as HTML. Icons for rows
 * appended from the server are fetched by ImageDownloader and matched back to rows by feed_key in
 * onDownload. Subclasses supply loadNotifications and set mNotificationType and mContentCount,
 * which choose the server field and enable paging.
 */
package net.talveren.asdk.core.notifications.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.Logger;
import net.talveren.asdk.core.appinfo.ApplicationInfo;
import net.talveren.asdk.core.dashboard.EmojiGetter;
import net.talveren.asdk.core.notifications.FormatDate;
import net.talveren.asdk.core.notifications.NotificationCallback;
import net.talveren.asdk.core.notifications.NotificationDownloader;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;
import net.talveren.asdk.core.ui.RoundCornerImage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the list's click listener and the icon downloader's target. This lets a tap
 * on a pending spinner row, and each finished icon, change the same row list that getView reads.
 */
public abstract class NotificationAdapterBase extends BaseAdapter implements
        AdapterView.OnItemClickListener, NotificationDownloader.OnImageDownload {
    /**
     * Row kinds are stored in NotificationData.cellType. getItemViewType returns that value
     * unchanged, so a recycled convertView only ever comes from a row of the same kind.
     */
    public final static int CELL_TYPE_ERROR = -1;
    public final static int CELL_TYPE_NORMAL = 0;
    public final static int CELL_TYPE_SEPARATOR = 1;
    public final static int CELL_TYPE_SEEALL = 2;
    /**
     * When a row of this kind is bound, the next page is requested. PENDING is the stopped state
     * it drops to after a failure, and a tap turns it back into this kind.
     */
    public final static int CELL_TYPE_AUTOPAGERIZE = 3;
    public final static int CELL_TYPE_NO_NOTIFICATION = 4;
    public final static int CELL_TYPE_AUTOPAGERIZE_PENDING = 5;
    /**
     * Serves as the page size sent as "limit" and as the step added to a spinner row's offset for
     * each page. Paging only starts once mContentCount has reached it: with 6 rows nothing is
     * requested, with 7 a request is sent.
     */
    public final static int LOAD_LIMIT = 7;
    /**
     * The value getViewTypeCount reports, one slot for each kind from NORMAL (0) through
     * AUTOPAGERIZE_PENDING (5).
     */
    private final static int CELL_TYPE_COUNT = 6;
    private final static String TAG = NotificationAdapterBase.class.getName();
    /**
     * The constructor stores the caller's list reference, so the caller and the adapter share one
     * list. Rows are appended by loadByFilter, addNoNotification and page responses, and removed
     * by friend-button clicks and page responses.
     */
    protected List<NotificationData> mDisplayObjects;

    protected Context mContext;

    /**
     * Weak references, so registering does not keep a listener reachable. Entries whose target has
     * been collected are skipped in onItemClick.
     */
    private List<WeakReference<NotificationCallback>> mCallbacks;

    /**
     * Only its density is read, to convert the separator height from dp to pixels.
     */
    private DisplayMetrics mMetrics;

    /**
     * Passed to Html.fromHtml as the image getter, so it resolves the img tags that adaptEmoji
     * produces.
     */
    private EmojiGetter mEmoji;

    /**
     * Set to true in getView the first time an unread row is bound while mNotificationType is not
     * 3. Nothing in this class sets it back.
     */
    private boolean mIsMarkingAsRead;

    /**
     * Set by subclasses. autopagerize compares it with LOAD_LIMIT, so a first load shorter than
     * one page never pages.
     */
    protected int mContentCount;

    /**
     * Non-null while a page request is in flight. getView can bind the spinner row many times, and
     * this guard keeps those binds to one request. Both response callbacks reset it to null.
     */
    private OsRequest mAutopagerizeDownloader;

    /**
     * Multiplied by mMetrics.density in getView, so a density of 2.0 gives a 32-pixel minimum
     * height.
     */
    private static final int SEPARATOR_CELL_HEIGHT = 16; // 16dp

    /**
     * Holds the icon task started for the latest page. onPostExecute clears it.
     */
    private ImageDownloader mImageDownloader;

    /**
     * Selects the server field in autopagerize: 1 is "other", 2 is "activity", 3 is "friend". Type
     * 1 also shows app names, and type 3 skips the read-marking flag.
     */
    protected int mNotificationType;

    /**
     * Passed to Logger.recordLog as the third argument when a row is clicked, together with the
     * clicked row's url.
     */
    private String mCurrentPageUrl;

    /**
     * The EmojiGetter is built from the same context and metrics. The callback list starts empty.
     */
    public NotificationAdapterBase(Context context, DisplayMetrics metrics,
            List<NotificationData> objects) {
        mDisplayObjects = objects;
        mMetrics = metrics;
        mCallbacks = new ArrayList<WeakReference<NotificationCallback>>();
        mEmoji = new EmojiGetter(context, metrics);

        mContext = context;
    }

    /**
     * The callback is held weakly, so the caller must keep its own strong reference for clicks to
     * keep reaching it.
     */
    public void addCallback(NotificationCallback callback) {
        mCallbacks.add(new WeakReference<NotificationCallback>(callback));
    }

    public void clearCallbacks() {
        mCallbacks.clear();
    }

    /**
     * Implemented by subclasses to fill the row list, for example through loadByFilter and
     * addNoNotification. The meaning of the returned int is left to them.
     */
    public abstract int loadNotifications();

    /**
     * Appends one normal row for each stored record whose _filter equals filterValue, newest first
     * and at most limit rows. It returns how many rows the query matched, which is also how many
     * were appended. On 0 nothing is added, and the caller decides whether to add the empty-list
     * row.
     */
    public int loadByFilter(SQLiteDatabase db, String filterValue,
            Bitmap placeholder, int limit) {
        JSONStorage storage = Injector.getInstance(JSONStorage.class);
        String[] selectionArgs = { filterValue };
        String orderBy = "_date desc";

        // This selects the newest rows first, at most limit of them, matched on the _filter
        // column. The COLUM_INDEX_* constants read below depend on the order of
        // storage.getColums().
        Cursor cursor = db.query("json_data", storage.getColums(),
                "_filter = ?", selectionArgs, null, null,
                orderBy, String.valueOf(limit));
        // This count is the return value and also chooses between the fill path and the close-only
        // path.
        int count = cursor.getCount();
        if (count > 0) {
            List<NotificationData> objects = new ArrayList<NotificationData>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                NotificationData displayObject = new NotificationData();
                displayObject.cellType = CELL_TYPE_NORMAL;
                // A stored blob is decoded and given rounded corners. Records without a blob get
                // the caller's placeholder bitmap instead.
                byte[] imageByte = cursor.getBlob(JSONStorage.COLUM_INDEX_BLOB);
                if (imageByte != null) {
                    Bitmap image = BitmapFactory.decodeByteArray(imageByte, 0,
                            imageByte.length);
                    displayObject.image = new RoundCornerImage(image)
                            .getRoundedBitmap();
                } else {
                    displayObject.image = placeholder;
                }
                try {
                    // A stored JSON string that does not parse becomes an empty object. getView's
                    // lookups on it then throw JSONException, which is caught there, so the row
                    // still renders.
                    displayObject.json = new JSONObject(cursor.getString(JSONStorage.COLUM_INDEX_JSON));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                    displayObject.json = new JSONObject();
                }
                // Copied from the date column. getView formats the JSON "date" field instead, so
                // this field is only carried on the row.
                displayObject.date = cursor.getString(JSONStorage.COLUM_INDEX_DATE);

                objects.add(displayObject);
                mDisplayObjects.add(displayObject);
                cursor.moveToNext();
            }
            // The cursor is closed on both branches, once after the loop and once when nothing
            // matched.
            cursor.close();

            Collections.sort(objects);
        } else {
            cursor.close();
        }

        return count;
    }

    /**
     * Adds a single row that getView renders with the see-more layout, showing the
     * no-notifications string centred in gray.
     */
    protected void addNoNotification() {
        NotificationData displayObject = new NotificationData();
        displayObject.cellType = CELL_TYPE_NO_NOTIFICATION;

        mDisplayObjects.add(displayObject);
    }

    public void setCurrentPageUrl(String url) {
        mCurrentPageUrl = url;
    }

    /**
     * Inflates a layout only when there is no convertView. Because recycling is keyed on cellType,
     * a reused view always has the layout for this row's kind. Every child lookup runs for every
     * kind; views missing from a layout come back null, but each one is used only in the case
     * whose layout has it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final NotificationData displayObject = getItem(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (displayObject.cellType) {
            case CELL_TYPE_NORMAL:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_normal"), null);
                break;
            case CELL_TYPE_SEPARATOR:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_separator"), null);
                break;
            case CELL_TYPE_SEEALL:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_seemore"), null);
                break;
            case CELL_TYPE_AUTOPAGERIZE:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_autopagerize"), null);
                break;
            case CELL_TYPE_NO_NOTIFICATION:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_seemore"), null);
                break;
            case CELL_TYPE_AUTOPAGERIZE_PENDING:
                convertView = inflater.inflate(
                        RR.layout("gree_notification_cell_autopagerize"), null);
                break;
            default:
                convertView = null;
                break;
            }
        }

        Resources res = getContext().getResources();
        View cellNormal = convertView.findViewById(RR
                .id("gree_notification_cellNormal"));
        ImageView icon = (ImageView) convertView
                .findViewById(RR.id("gree_notification_icon"));
        TextView text = (TextView) convertView
                .findViewById(RR.id("gree_notification_seeall_text"));
        View carret = convertView
                .findViewById(RR.id("gree_notification_seemore_carret"));
        ImageView spinner = (ImageView) convertView
                .findViewById(RR.id("gree_notification_autopaerizeSpinner"));
        Animation spinnerAnimation;

        // Each case sets every piece of state its layout shows, because recycled views keep
        // whatever the previous row left on them.
        switch (displayObject.cellType) {
        case CELL_TYPE_NORMAL:
            // Rows appended from the server have no image until onDownload fills one in, so the
            // recycled icon stays in place until then.
            if (displayObject.image != null) {
                icon.setImageBitmap(displayObject.image);
            }

            TextView tv = (TextView) convertView
                    .findViewById(RR.id("gree_notification_text"));
            // parseElement returns null when the message or a placeholder's data is missing. The
            // empty string then renders an empty text view.
            String element = parseElement(displayObject.json);
            if (element == null) {
                element = "";
            }
            // Emoji tags must be rewritten before HTML parsing, because fromHtml only resolves img
            // tags through the image getter.
            tv.setText(Html.fromHtml(adaptEmoji(element), mEmoji, null));

            /*
             * show/hide red dot icon
             */
            ImageView unreadIcon = (ImageView) convertView
                    .findViewById(RR.id("gree_notification_unread"));
            try {
                // An "unread" value of 0 means read, and any other value means unread. If the key
                // is missing, the exception skips both branches, so the background and dot stay as
                // the recycled view had them.
                boolean isRead = 0 == displayObject.json.getInt("unread");
                // mark as read/unread
                if (!isRead) {
                    cellNormal.setBackgroundResource(RR
                            .drawable("gree_notification_unread"));
                    unreadIcon.setImageDrawable(res.getDrawable(RR
                            .drawable("gree_btn_notification_unread")));

                    // only once, not for friend notifications (type 3)
                    if (!mIsMarkingAsRead
                            && mNotificationType != 3) {
                        mIsMarkingAsRead = true;
                    }
                } else {
                    cellNormal.setBackgroundResource(RR
                            .drawable("gree_notification_read"));
                    unreadIcon.setImageDrawable(res.getDrawable(RR
                            .drawable("gree_btn_notification_read")));
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }

            TextView date = (TextView) convertView
                    .findViewById(RR.id("gree_notification_date"));
            // The JSON "date" string is parsed as "yyyy-MM-dd HH:mm:ss" in UTC, and FormatDate
            // builds the shown text from the resulting Calendar. A missing key or a different
            // format leaves the date text unchanged.
            Calendar calendar = Calendar.getInstance();
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(dateFormat.parse(displayObject.json
                        .getString("date")));
                FormatDate formatDate = new FormatDate(res, calendar);
                date.setText(formatDate.getResult());
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (ParseException e) {
                GLog.printStackTrace(TAG, e);
            }

            // The friend button appears only for two namespaces. If namespace is missing, the
            // exception leaves the button's visibility as it was on the recycled view.
            try {
                Button friendButton = (Button) convertView
                        .findViewById(RR.id("gree_notification_cell_friendBtn"));
                final String namespace = displayObject.json
                        .getString("namespace");

                // A pending friend link gets a permit button. The click removes the row from the
                // list right away, then posts the row's feed_key to /linkedfriend. Only on success
                // is the stored record with that _key deleted; on failure the response is logged
                // and the row stays gone from the list.
                if (namespace.equals("friends_link_pending")) {
                    friendButton.setVisibility(View.VISIBLE);
                    friendButton.setBackgroundResource(RR
                            .drawable("gree_notification_link_friend_permit"));
                    friendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try {
                                // position is the index captured when this view was bound, so
                                // removal relies on the list not having shifted since then.
                                mDisplayObjects.remove(position);
                                notifyDataSetChanged();

                                Map<String, Object> params = new HashMap<String, Object>();
                                final String feedKey = displayObject.json
                                        .getString("feed_key");
                                params.put("key", feedKey);

                                new OsRequest().requestPost(params,
                                        "/linkedfriend",
                                        new OnResponseCallback<String>() {

                                            @Override
                                            public void onSuccess(
                                                    int statusCode,
                                                    HeaderIterator iterator,
                                                    String response) {
                                                Injector.getInstance(
                                                        JSONStorage.class)
                                                        .delete("_key = ?",
                                                                new String[] { feedKey });
                                            }

                                            @Override
                                            public void onFailure(
                                                    int statusCode,
                                                    HeaderIterator iterator,
                                                    String response) {
                                                GLog.e(TAG, response);
                                            }
                                        });

                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }

                    });
                } else if (namespace.equals("friends_registration")) {
                    friendButton.setVisibility(View.VISIBLE);
                    friendButton.setBackgroundResource(RR
                            .drawable("gree_notification_link_friend_add"));
                    friendButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            try {
                                mDisplayObjects.remove(position);
                                notifyDataSetChanged();

                                Map<String, Object> params = new HashMap<String, Object>();
                                final String feedKey = displayObject.json
                                        .getString("feed_key");
                                params.put("key", feedKey);
                                new OsRequest().requestPost(params,
                                        "/requestfriend",
                                        new OnResponseCallback<String>() {
                                            @Override
                                            public void onSuccess(
                                                    int statusCode,
                                                    HeaderIterator iterator,
                                                    String response) {
                                                Injector.getInstance(
                                                        JSONStorage.class)
                                                        .delete("_key = ?",
                                                                new String[] { feedKey });
                                            }

                                            @Override
                                            public void onFailure(
                                                    int statusCode,
                                                    HeaderIterator iterator,
                                                    String response) {
                                                GLog.e(TAG, response);
                                            }
                                        });

                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                            }
                        }
                    });
                } else {
                    // Hiding the button matters because a recycled normal view may still have it
                    // visible with an older listener attached.
                    friendButton.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }

            TextView appsName = (TextView) convertView
                    .findViewById(RR.id("gree_notification_appsName"));
            // app names are shown for "other" notifications (type 1)
            if (mNotificationType == 1) {
                appsName.setVisibility(View.VISIBLE);
                try {
                    appsName.setText(displayObject.json.getString("app_name"));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            } else {
                appsName.setVisibility(View.GONE);
            }
            break;
        // Separator rows show their own text and get a minimum height of 16dp converted to pixels,
        // for example 24 px at density 1.5.
        case CELL_TYPE_SEPARATOR:
            TextView separateText = (TextView) convertView
                    .findViewById(RR.id("gree_notification_separateText"));
            separateText.setText(displayObject.text);
            convertView.setMinimumHeight((int) (mMetrics.density
                    * SEPARATOR_CELL_HEIGHT));
            break;
        // See-all and empty-list rows share one layout. Each branch sets gravity, text colour and
        // typeface so that no earlier styling carries over.
        case CELL_TYPE_SEEALL:
        case CELL_TYPE_NO_NOTIFICATION:
            if (displayObject.cellType == CELL_TYPE_NO_NOTIFICATION) {
                text.setText(res
                        .getString(RR.string("gree_notification_no_notifications")));

                text.setGravity(Gravity.CENTER_HORIZONTAL
                        | Gravity.CENTER_VERTICAL);
                text.setTextColor(RR.color("gree_notification_gray"));
                text.setTypeface(Typeface.DEFAULT);
                carret.setVisibility(View.GONE);
            } else {
                // Only the empty-list branch hides the caret; this branch leaves its visibility
                // untouched.
                text.setText(displayObject.text);

                text.setGravity(Gravity.LEFT);
                text.setTextColor(Color.BLACK);
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            break;
        // Binding this row starts an endlessly repeating spin and asks autopagerize for the next
        // page. Repeated binds while a request is in flight send nothing new.
        case CELL_TYPE_AUTOPAGERIZE:
            spinnerAnimation = AnimationUtils.loadAnimation(getContext(),
                    RR.anim("gree_rotate"));
            spinnerAnimation.setRepeatCount(Animation.INFINITE);
            spinner.startAnimation(spinnerAnimation);
            autopagerize(displayObject);
            break;
        // The spinner stops and the row waits. onItemClick turns it back into an autopagerize row,
        // and the next bind retries.
        case CELL_TYPE_AUTOPAGERIZE_PENDING:
            spinner.clearAnimation();
            break;
        default:
            // Any other cellType ends rendering with an exception.
            throw new RuntimeException();
        }

        return convertView;
    }

    /**
     * Posts the given type string to /markasread and hands the server response to the caller's
     * callback.
     */
    protected void markAsRead(String type,
            OnResponseCallback<String> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("type", type);
        new OsRequest().requestPost(params, "/markasread", callback);
    }

    /**
     * Requests one page of LOAD_LIMIT entries starting at the spinner row's offset. The request
     * carries the field name for mNotificationType and the app id. A response that parses becomes
     * new normal rows, minus any whose feed_key is already listed, plus a fresh spinner row if
     * more remain. Starting at offset 0, the next spinner gets 7, then 14.
     */
    private void autopagerize(final NotificationData lastData) {
        if (mAutopagerizeDownloader == null && mContentCount >= LOAD_LIMIT) {
            mAutopagerizeDownloader = new OsRequest();

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("limit", LOAD_LIMIT);
            params.put("offset", lastData.offset);

            String fields = null;
            switch (mNotificationType) {
            case 1:
                fields = "other";
                break;
            case 2:
                fields = "activity";
                break;
            case 3:
                fields = "friend";
                break;
            }
            ApplicationInfo appInfo = Injector
                    .getInstance(ApplicationInfo.class);
            params.put("fields", fields);
            params.put("app_id", appInfo.getAppId());

            mAutopagerizeDownloader.requestGet(params, "/notification/@app",
                    new OnResponseCallback<String>() {

                        @Override
                        public void onSuccess(int statusCode,
                                HeaderIterator iterator, String response) {
                            // The field name is chosen again from mNotificationType to select
                            // entry.<field> in the response, matching what the request asked for.
                            try {
                                JSONObject json = new JSONObject(response);
                                String fields = null;
                                switch (mNotificationType) {
                                case 1:
                                    fields = "other";
                                    break;
                                case 2:
                                    fields = "activity";
                                    break;
                                case 3:
                                    fields = "friend";
                                    break;
                                }
                                json = json.getJSONObject("entry").getJSONObject(
                                        fields);
                                JSONArray array = json.getJSONArray("entries");
                                List<JSONObject> jsonObjects = new ArrayList<JSONObject>();

                                Map<String, Boolean> jsonMap = new HashMap<String, Boolean>();
                                // Collects the feed_keys of every normal row currently listed, so
                                // entries already shown, for example from the local table, are not
                                // added twice.
                                for (int i = 0; i < getCount(); i++) {
                                    NotificationData cell = getItem(i);
                                    if (cell.cellType == CELL_TYPE_NORMAL) {
                                        try {
                                            String key = cell.json
                                                    .getString("feed_key");
                                            jsonMap.put(key, true);
                                        } catch (JSONException e) {
                                            GLog.printStackTrace(TAG, e);
                                        }
                                    }
                                }

                                // Drops the final row, which this code treats as the spinner row
                                // that triggered the request. The new rows and any new spinner
                                // then go at the end.
                                mDisplayObjects.remove(mDisplayObjects.size() - 1);
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    try {
                                        String key = obj.getString("feed_key");
                                        if (!jsonMap.containsKey(key)) {
                                            NotificationData displayObject = new NotificationData();
                                            displayObject.cellType = CELL_TYPE_NORMAL;
                                            displayObject.json = obj;
                                            mDisplayObjects.add(displayObject);
                                            // Only newly added entries are queued for icon
                                            // download, because duplicates never became rows.
                                            jsonObjects.add(obj);
                                        }
                                    } catch (JSONException e) {
                                        GLog.printStackTrace(TAG, e);
                                    }
                                }

                                // A non-zero has_more adds a spinner row one page further on. Zero
                                // means no spinner, so paging ends.
                                boolean hasMore = json.getInt("has_more") != 0;
                                if (hasMore) {
                                    NotificationData data = new NotificationData();
                                    data.offset = lastData.offset + LOAD_LIMIT;
                                    data.cellType = CELL_TYPE_AUTOPAGERIZE;
                                    mDisplayObjects.add(data);
                                }

                                // A new task is created for each page. Its results come back
                                // through onDownload on this adapter.
                                mImageDownloader = new ImageDownloader(
                                        jsonObjects, NotificationAdapterBase.this);
                                mImageDownloader.execute();
                            } catch (JSONException e) {
                                GLog.printStackTrace(TAG, e);
                                // As on a failed request: the spinner cell, if still listed,
                                // waits for a tap instead of requesting again on every bind.
                                lastData.cellType = CELL_TYPE_AUTOPAGERIZE_PENDING;
                            } finally {
                                notifyDataSetChanged();
                                mAutopagerizeDownloader = null;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                HeaderIterator iterator, String response) {
                            // On failure the last row, the spinner that sent the request, becomes
                            // pending, so later binds stop retrying until the user taps it.
                            mDisplayObjects.get(mDisplayObjects.size() - 1).cellType = CELL_TYPE_AUTOPAGERIZE_PENDING;
                            notifyDataSetChanged();

                            mAutopagerizeDownloader = null;
                        }
                    });
        }
    }

    /**
     * Fetches each entry's "image" URL in turn on the background thread and decodes the body as a
     * bitmap. The handler is created when the task is constructed, so it is bound to that thread's
     * looper; each result is posted there and reaches onDownload with the entry's feed_key.
     */
    class ImageDownloader extends AsyncTask<Void, Void, Void> {
        private List<JSONObject> mEntries;
        private NotificationDownloader.OnImageDownload mCallback;
        private Handler mHandler = new Handler();

        public ImageDownloader(List<JSONObject> entries,
                NotificationDownloader.OnImageDownload callback) {
            mEntries = entries;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Downloads run one after another. A failure in one entry is logged inside
            // downloadImage and the loop moves on.
            for (JSONObject obj : mEntries) {
                downloadImage(obj);
            }
            return null;
        }

        private void downloadImage(final JSONObject obj) {
            try {
                // An entry without an "image" key throws and is skipped. An empty URL sends no
                // request.
                String url = obj.getString("image");
                if (!TextUtils.isEmpty(url)) {
                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse httpResponse = GreeHttpExecuterFactory
                            .getExecutor().execute(httpGet);

                    // Only a 200 response is decoded and delivered. Other statuses deliver nothing
                    // for that entry.
                    if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                        final Bitmap bmp = BitmapFactory
                                .decodeStream(httpResponse.getEntity()
                                        .getContent());
                        // The key is read before posting because the Runnable runs later, on the
                        // handler's thread.
                        final String feedKey = obj.getString("feed_key");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallback != null) {
                                    mCallback.onDownload(feedKey, bmp);
                                }
                            }
                        });
                    }
                    // Releases the connection, whatever the status.
                    EntityUtils.consume(httpResponse.getEntity());
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            } catch (NullPointerException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs after all entries have been tried, clearing the field that points to this task.
            mImageDownloader = null;
        }

    }

    /**
     * Finds the first normal row whose feed_key equals the downloaded key, rounds its corners,
     * refreshes the list and stops. Rows without a feed_key are logged and skipped. If the row has
     * been removed in the meantime, for example by a friend button, the bitmap is dropped.
     */
    @Override
    public void onDownload(String feedKey, Bitmap image) {
        for (NotificationData data : mDisplayObjects) {
            if (data.cellType == CELL_TYPE_NORMAL) {
                try {
                    if (feedKey.equals(data.json.get("feed_key"))) {
                        data.image = new RoundCornerImage(image)
                                .getRoundedBitmap();
                        notifyDataSetChanged();
                        break;
                    }
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }
    }

    /**
     * Fills {name} placeholders in "message" with the "text" of data.name, which may be wrapped in
     * bold and colour tags. For example, "{u} sent {g}" splits into "", " sent " and "". If u has
     * font bold true and colour 255,0,0, it becomes <font color="#ff0000"><b>A</b></font>, and the
     * pieces are rejoined in order. A placeholder missing from data makes the whole method return
     * null.
     */
    protected String parseElement(JSONObject json) {
        try {
            String message = json.getString("message");
            // The -1 limit keeps trailing empty pieces, so the number of pieces is always the
            // number of matches plus one. The rebuild loop below relies on that to pair piece i
            // with replacement i.
            String[] splitText = message.split("\\{(\\w+)\\}", -1);

            if (splitText.length > 1) {
                Pattern p = Pattern.compile("\\{(\\w+)\\}");
                Matcher m = p.matcher(message);
                JSONObject data = json.getJSONObject("data");

                List<String> text = new ArrayList<String>();

                while (m.find()) {
                    JSONObject object = data.getJSONObject(m.group(1));
                    String objText = object.getString("text");

                    try {
                        // Font, bold and colour are each optional. When one is missing, the text
                        // is kept as built so far instead of dropping the placeholder.
                        JSONObject objFont = object.getJSONObject("font");

                        try {
                            if (objFont.getBoolean("bold")) {
                                objText = "<b>" + objText + "</b>";
                            }
                        } catch (Exception e) {
                            // bold is option
                        }
                        try {
                            JSONObject objColor = objFont.getJSONObject("color");

                            Integer r = objColor.getInt("r");
                            Integer g = objColor.getInt("g");
                            Integer b = objColor.getInt("b");
                            // Each channel is formatted as two lowercase hex digits, for example
                            // 10 becomes "0a". The value is quoted so it forms an HTML attribute.
                            String colorString = "\"#"
                                    + String.format("%02x", r)
                                    + String.format("%02x", g)
                                    + String.format("%02x", b) + "\"";

                            objText = "<font color=" + colorString + ">"
                                    + objText + "</font>";
                        } catch (JSONException e) {
                            // color is option
                        }
                    } catch (JSONException e) {
                        // font is option
                    }
                    text.add(objText);
                }
                message = "";
                for (int i = 0; i < splitText.length - 1; i++) {
                    message += splitText[i];
                    message += text.get(i);
                }
                message += splitText[splitText.length - 1];
                return message;
            } else {
                // With no placeholders the split gives back the whole message as its only piece.
                return splitText[0];
            }
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
        }
        return null;
    }

    /**
     * Replaces each opening <emoji id="N"> tag with <img src="N"> so that fromHtml passes N to the
     * emoji image getter. Splitting with -1 and interleaving works as in parseElement. For
     * example, a<emoji id="12">b splits into "a" and "b", which rebuild as a<img src="12">b. Text
     * without the tag comes back unchanged.
     */
    protected String adaptEmoji(String str) {
        String[] splitText = str.split("<emoji id=\"([0-9]+)\">", -1);

        Pattern p = Pattern.compile("<emoji id=\"([0-9]+)\">");
        Matcher m = p.matcher(str);
        List<String> text = new ArrayList<String>();

        while (m.find()) {
            String imgText = "<img src=\"" + m.group(1) + "\">";
            text.add(imgText);
        }

        str = "";
        for (int i = 0; i < splitText.length - 1; i++) {
            str += splitText[i];
            str += text.get(i);
        }
        str += splitText[splitText.length - 1];

        return str;
    }

    /**
     * For normal and see-all rows, reading "url" comes first. If the key is missing, neither the
     * callbacks nor the log run. Otherwise every live callback gets the row's JSON and the click
     * is logged with the current page URL. A tap on a pending spinner turns it back into an
     * autopagerize row, and the rebind restarts the page request.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        NotificationData data = getItem(position);

        if (data.cellType == CELL_TYPE_NORMAL
                || data.cellType == CELL_TYPE_SEEALL) {
            try {
                String url = data.json.getString("url");
                for (WeakReference<NotificationCallback> weak : mCallbacks) {
                    NotificationCallback callback = weak.get();
                    if (callback != null && data.json != null) {
                        callback.onNotificationClick(data.json);
                    }
                }

                Logger.recordLog("pg", url, mCurrentPageUrl, null);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        if (data.cellType == CELL_TYPE_AUTOPAGERIZE_PENDING) {
            data.cellType = CELL_TYPE_AUTOPAGERIZE;
            notifyDataSetChanged();
        }
    }

    @Override
    public NotificationData getItem(int position) {
        return mDisplayObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id no longer points to the same row after rows are
        // inserted or removed.
        return position;
    }

    @Override
    public int getCount() {
        return mDisplayObjects.size();
    }

    protected Context getContext() {
        return mContext;
    }

    @Override
    public int getViewTypeCount() {
        return CELL_TYPE_COUNT;
    }

    /**
     * Returns the row's cellType as the view type. getView's inflation relies on this to receive
     * only matching recycled views.
     */
    @Override
    public int getItemViewType(int position) {
        return getItem(position).cellType;
    }
}
