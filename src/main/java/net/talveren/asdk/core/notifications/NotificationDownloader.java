/*
 * Fetches the app's notification feed from "/notification/@app" and stores it on the device.
 * execute sends the GET request. On success it passes the raw body to the caller's listener and
 * then starts a ResponseProcessor task. That task parses the "entry" object in the background,
 * writes one row per entry into JSONStorage, saves the whole entry object in a DiskLruCache,
 * prunes rows older than a week and downloads each entry's image. Decoded bitmaps reach the
 * optional OnImageDownload callback through a Handler, while failed requests are logged and
 * forwarded to the listener.
 */
package net.talveren.asdk.core.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import com.jakewharton.disklrucache.DiskLruCache;
import net.talveren.asdk.core.request.GreeHttpExecuterFactory;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.request.helper.OsRequest;
import net.talveren.asdk.core.storage.JSONStorage;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDownloader {
    /**
     * OnImageDownload listener
     * 
     * 
     */
    public interface OnImageDownload {
        /**
         * this method is called after download image.
         * 
         * @param feedKey
         *            feedKey
         * @param bitmap
         *            download bitmap
         */
        public void onDownload(String feedKey, Bitmap bitmap);
    }

    private static final String TAG = NotificationDownloader.class.getName();

    // Don't change this value.
    public static final int APP_VERSION = 1;

    /**
     * Key of the single DiskLruCache entry that saveJSON overwrites with the latest entry root on
     * each successful response.
     */
    public static final String CACHE_KEY = "notification_json_all";

    /**
     * Size cap handed to DiskLruCache.open, 1024 * 1024 = 1,048,576 bytes, beyond which the cache
     * evicts entries.
     */
    public static final long CACHE_MAX_SIZE = 1024 * 1024;

    /**
     * Name passed to Context.getDir, giving a private app directory that holds the cache files.
     */
    public static final String CACHE_DIR = "notification";

    /**
     * After each refresh, rows whose _date is at or before now minus one week are deleted; with
     * now = 1,000,000,000 ms and a week of 604,800,000 ms, rows dated 395,200,000 or earlier go.
     */
    private static final long CACHE_EXPIRE_TIME = DateUtils.WEEK_IN_MILLIS;

    private Context mContext;

    private OnResponseCallback<String> mListener;

    private OnImageDownload mOnImageDownload;

    /**
     * Constructor method
     * 
     * @param context
     *            context
     * @param listener
     *            listener
     */
    public NotificationDownloader(Context context, OnResponseCallback<String> listener) {
        init(context, listener, null);
    }

    /**
     * Constructor method
     * 
     * @param context
     *            context
     * @param listener
     *            listener
     * @param onImg
     *            callback
     */
    public NotificationDownloader(Context context, OnResponseCallback<String> listener, OnImageDownload onImg) {
        init(context, listener, onImg);
    }

    /**
     * Constructor method
     * 
     * @param context
     *            context
     */
    public NotificationDownloader(Context context) {
        init(context, null, null);
    }

    /**
     * All constructors funnel here; the listener and the image callback may be null, and each use
     * of them checks for that.
     */
    private void init(Context context, OnResponseCallback<String> listener, OnImageDownload onImg) {
        mListener = listener;
        mContext = context;
        mOnImageDownload = onImg;
    }

    /**
     * Execute notification data downloader.
     * 
     * @param parameters
     *            parameter list
     */
    public void execute(Map<String, Object> parameters) {
        // The listener is told before parsing starts, so when it runs, storage still holds the
        // previous data.
        OsRequest request = new OsRequest();
        request.requestGet(parameters, "/notification/@app", new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator headers, String feedResponse) {
                if (mListener != null) {
                    mListener.onSuccess(responseCode, headers, feedResponse);
                }

                // A new task is made per response; its Handler is created here, so image callbacks
                // are posted to the looper of the thread that delivers onSuccess.
                ResponseProcessor task = new ResponseProcessor(mContext, feedResponse, mOnImageDownload);
                task.execute();
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator headers, String response) {
                // On failure nothing is parsed or stored, so earlier rows and the cached JSON stay
                // as they were.
                GLog.e(TAG, response);
                if (mListener != null) {
                    mListener.onFailure(responseCode, headers, response);
                }
            }
        });
    }

    /**
     * Does the parsing, storage and image downloads off the calling thread; doInBackground is the
     * only entry point and fills mEntries as it goes.
     */
    static class ResponseProcessor extends AsyncTask<Void, Void, Void> {
        private String mResponse;

        /**
         * Rows collected across all sections; they are written to storage twice, once before any
         * image is fetched and again after images are added.
         */
        private List<ContentValues> mEntries;

        private Context mContext;

        OnImageDownload mOnImageDownload;

        /**
         * Bound to the looper of the thread that constructs the task, so onDownload runs there
         * rather than on the background thread.
         */
        private Handler mHandler = new Handler();

        public ResponseProcessor(Context context, String response, OnImageDownload onImg) {
            mResponse = response;
            mEntries = new ArrayList<ContentValues>();
            mContext = context;
            mOnImageDownload = onImg;
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONStorage st = Injector.getInstance(JSONStorage.class);
            SQLiteDatabase db = st.getWritableDatabase();

            JSONObject response;
            try {
                // A body that isn't valid JSON or lacks an "entry" object ends the whole run in
                // the outer catch, leaving storage untouched.
                response = new JSONObject(mResponse);
                JSONObject entryRoot = response.getJSONObject("entry");

                try {
                    // Each section is parsed in its own try, so a missing or malformed section is
                    // logged and skipped while the others still load; rows added before a failure
                    // inside a section stay in mEntries.
                    processJSON(st, entryRoot, "invite");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    // The cache copy is written after only the invite section has been parsed, but
                    // it holds the full entry root whichever sections succeed.
                    saveJSON(entryRoot);
                } catch (IOException e) {
                    GLog.printStackTrace(TAG, e);
                }

                String[] status = {
                    "notification_target"
                };
                // Stored target and other rows are cleared before their sections are parsed, so a
                // section that now has no entries leaves none behind; invite rows are not cleared
                // here.
                st.delete("_filter = ?", status);

                String[] otherStatus = {
                    "notification_other"
                };
                st.delete("_filter = ?", otherStatus);

                try {
                    processJSON(st, entryRoot, "target");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(st, entryRoot, "other");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(st, entryRoot, "activity");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                try {
                    processJSON(st, entryRoot, "friend");
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }

                // Delete deprecated data.
                String[] friendStatus = {
                    "notification_friend"
                };
                // Stored friend rows are removed before mEntries, which still includes the freshly
                // parsed friend entries, is passed to st.replace.
                st.delete("_filter = ?", friendStatus);

                // The first write stores every parsed row before any image is fetched, so a slow
                // or failing download does not hold back the text data.
                st.replace(mEntries);

                // Delete old data.
                db.delete("json_data", "_date <= ?", new String[] {
                    String.valueOf(System.currentTimeMillis() - CACHE_EXPIRE_TIME)
                });

                // Downloads run one after another; a RuntimeException from one entry is logged and
                // the loop moves on to the next.
                Iterator<ContentValues> it = mEntries.iterator();
                while (it.hasNext()) {
                    ContentValues cv = it.next();
                    try {
                        downloadImage(cv);
                    } catch (RuntimeException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                }

                // The second write stores the same rows again, now carrying _image bytes wherever
                // a download succeeded.
                st.replace(mEntries);
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            }

            return null;
        }

        /**
         * Turns each object in entryRoot[entryType].entries into a row: _filter is "notification_"
         * plus the type (for example "target" gives "notification_target"), _json_string is the
         * whole entry, _key is its feed_key and _date is the parsed date in epoch milliseconds as
         * a string. A missing section, entries array, feed_key or date throws JSONException and
         * stops the section at that entry.
         */
        private void processJSON(JSONStorage st, JSONObject entryRoot, String entryType) throws JSONException {
            JSONObject section = entryRoot.getJSONObject(entryType);
            JSONArray entries = section.getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                ContentValues cv = new ContentValues();
                cv.put("_filter", "notification_" + entryType);
                cv.put("_json_string", entry.toString());
                cv.put("_key", entry.getString("feed_key"));
                // Set date.
                Calendar c = Calendar.getInstance();
                // The date text is read as UTC, so the stored millisecond value does not depend on
                // the device's time zone.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    c.setTime(df.parse(entry.getString("date")));
                } catch (ParseException e) {
                    // An unparseable date falls back to the current time, which keeps the row from
                    // being pruned by the one-week expiry on this run.
                    c.setTimeInMillis(System.currentTimeMillis());
                }
                cv.put("_date", String.valueOf(c.getTimeInMillis()));
                mEntries.add(cv);
            }
        }

        /**
         * Stores the entire entry root under CACHE_KEY as slot 0 of a one-value DiskLruCache
         * entry; open and write failures are logged here rather than thrown, and once opened the
         * cache is closed in every case.
         */
        private void saveJSON(JSONObject entryRoot) throws IOException {
            File cacheDir = mContext.getDir(CACHE_DIR, Context.MODE_PRIVATE);
            DiskLruCache cache = null;
            DiskLruCache.Editor editor;
            try {
                // The value count of 1 matches the single index 0 written below.
                cache = DiskLruCache.open(cacheDir, APP_VERSION, 1, CACHE_MAX_SIZE);
                editor = cache.edit(CACHE_KEY);
                editor.set(0, entryRoot.toString());
                cache.flush();
                // commit makes the new value readable under CACHE_KEY, and the flush after it
                // pushes that journal change to disk before close.
                editor.commit();
                cache.flush();
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            } finally {
                if (cache != null) {
                    cache.close();
                }
            }
        }

        /**
         * Fetches the entry's "image" URL and, on HTTP 200, decodes it, stores the PNG bytes in
         * the row's _image and posts the bitmap with its feed_key to the image callback. An entry
         * without an "image" key throws JSONException, which is only logged, and an empty URL
         * skips the request.
         */
        private void downloadImage(ContentValues cv) {
            HttpEntity entity;
            String jsonString = cv.getAsString("_json_string");
            try {
                JSONObject entry = new JSONObject(jsonString);
                String imageUrl = entry.getString("image");
                if (!TextUtils.isEmpty(imageUrl)) {
                    HttpGet get = new HttpGet(imageUrl);
                    HttpResponse response = GreeHttpExecuterFactory.getExecutor().execute(get);
                    // Non-200 responses leave the row without _image and send no callback.
                    if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                        entity = response.getEntity();
                        // decodeStream returns null for data it cannot decode; that null is then
                        // stored in _image and passed to onDownload unchanged.
                        final Bitmap bitmap = BitmapFactory.decodeStream(entity.getContent());
                        cv.put("_image", getByteFromBitmap(bitmap));
                        final String feedKey = entry.getString("feed_key");
                        // bitmap and feedKey are final so the posted runnable can use them on the
                        // handler's thread after this method returns.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnImageDownload != null) {
                                    mOnImageDownload.onDownload(feedKey, bitmap);
                                }
                            }
                        });
                    }
                    // Releases the connection, whatever the status.
                    EntityUtils.consume(response.getEntity());
                }
            } catch (JSONException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IllegalStateException e) {
                GLog.printStackTrace(TAG, e);
            } catch (IOException e) {
                GLog.printStackTrace(TAG, e);
            }
        }

        /**
         * Re-encodes as PNG, which is lossless, so the quality value of 100 has no effect; a null
         * bitmap gives null.
         */
        private byte[] getByteFromBitmap(Bitmap bmp) {
            byte[] data = null;
            if (bmp != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
                data = bos.toByteArray();
            }
            return data;
        }
    }
}
