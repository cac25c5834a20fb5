/*
 * Downloads the billing resource files listed by the server into the app cache directory and tells
 * registered listeners once every file is cached. The constructor starts a retrying request for a
 * JSON path map. On success, setupDownloadList flattens the map's nested objects into
 * mDownloadMap, and getResources starts one retrying download per entry. Each successful download
 * writes its cache file and removes its own entry, and the removal that empties the map notifies
 * the listeners. isReady and getHistoryData read the resulting state, and repeat wraps Scheduler
 * with an interval and attempt count that CoreData may override.
 */
package net.talveren.asdk.billing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Scheduler;
import net.talveren.asdk.core.request.GreeHttpClient;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that initialize() creates once. Until initialize() has run, getInstance() returns
 * null.
 */
public class BillingResource {

    //
    // Constant
    //

    /** ログ用のタグ名 */
    private static final String TAG = BillingResource.class.getSimpleName();

    /** キャッシュディレクトリ */
    private static final File CACHE_DIR = Core.getInstance().getContext().getCacheDir();

    /** キャッシュ履歴ファイル */
    static final String HISTORY_HTML = "history.html";

    /** リトライ可能回数 */
    private static final int RETRY_MAX_COUNT = 10;

    /** リトライ実行間隔 */
    private static final int RETRY_INTERVAL = 1000 * 20;

    //
    // Static
    //

    /** シングルトンインスタンス */
    private static BillingResource sInstance;

    /**
     * 初期化.
     */
    public static void initialize() {

        // シングルトンインスタンス生成.
        if (null == sInstance) {
            // Only the first call builds the instance, and its constructor starts the path request
            // at once. Later calls do nothing.
            sInstance = new BillingResource();
        }
    }

    /**
     * インスタンス取得.
     *
     * @return シングルトンインスタンス
     */
    public static BillingResource getInstance() {
        return sInstance;
    }

    /**
     * コンストラクタ
     */
    private BillingResource() {

        // サーバよりリソースパスを取得する.
        getResourcePath();
    }

    /** リソースのパスマップ  */
    private JSONObject mResourcePath = null;

    /** ダウンロードするリソースファイルマップ（リソース種別をキーにする） */
    private TreeMap<String, String> mDownloadMap = new TreeMap<String, String>();

    /** リソースダウンロード通知リスナーリスト */
    private ArrayList<ResourceDownloadListener> mListener = new ArrayList<ResourceDownloadListener>();

    //
    //  Inner Interface
    //

    /**
     * リソースダウンロード通知リスナー.
     */
    public interface ResourceDownloadListener {

        /**
         * ダウンロード完了.
         */
        public void onComplete();
    }

    //
    // Methods
    //

    /**
     * リソースファイルパス取得.
     * {@link BillingUrl#getWalletResourceUrl() 課金ウォレットリソースファイルURL}にて
     * リソースファイルのパスを取得する。
     * 取得できなければリトライする。
     */
    private void getResourcePath() {

        // Per the repeat contract, the value returned by call() marks each attempt as a success or
        // a failure.
        repeat(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {

                boolean get = true;

                // 既に取得済の場合.
                if (null != mResourcePath) {
                    // Once the map is held, further attempts report success without sending
                    // another request.
                    return get;
                }

                // サーバに問い合わせてリソースのパスを取得する.
                new JsonClient().http(BillingUrl.getWalletResourceUrl()
                        , 0
                        , null
                        , true
                        , new OnResponseCallback<String>() {

                    // mResourcePath is assigned before the download list is built, so isReady
                    // becomes true as soon as the last pending file is removed.
                    @Override
                    public void onSuccess(int code, HeaderIterator it, String data) {
                        try {

                            // Jsonのパスマップを取得する.
                            mResourcePath = new JSONObject(data);

                            // 各リソースファイルのダウンロードパスを保持する.
                            setupDownloadList();

                            // 各リソースファイルのダウンロードを実行する.
                            getResources();

                        } catch (JSONException e) {
                            // A body that is not JSON, or a map that is not one of objects, is
                            // handled like a failed request, so it is only logged and the next
                            // attempt retries.
                            mResourcePath = null;
                            this.onFailure(0, null, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(int code, HeaderIterator it, String data) {
                        // Failures are only logged. The check after http() decides whether this
                        // attempt failed.
                        GLog.v(TAG, data);
                    }
                });

                // リソースのパスが取得できていれば、成功とする.
                if (null == mResourcePath) {
                    // If the callback has not run by the time http() returns, this attempt counts
                    // as failed, and a later attempt finds the map set at the top of call().
                    get = false;
                }

                return get;
            }
        });
    }

    /**
     * ダウンロードするリソースファイルマップを設定する.
     *
     * @throws JSONException マップ追加に失敗
     */
    private void setupDownloadList() throws JSONException {

        if (null != mResourcePath) {

            // リソースのパスマップよりファイルパスを取得
            Iterator<?> it = mResourcePath.keys();

            // Each top-level value must itself be a JSON object, or getJSONObject throws and the
            // whole attempt is treated as a failure. For example,
            // {"a":{"history.html":"u1"},"b":{"x.png":"u2"}} yields the entries history.html→u1
            // and x.png→u2.
            while (it.hasNext()) {

                // リソース種別
                String key = it.next().toString();

                // リソースファイルパスマップ
                JSONObject paths = mResourcePath.getJSONObject(key);
                // All kinds are merged into one map keyed by the inner names. If two kinds use the
                // same name, only one URL survives, and which one depends on the iteration order.
                addDownloadMap(paths);
            }
        }
    }

    /**
     * ダウンロードするリソースファイルマップに追加する.
     *
     * @param paths 追加するリソースファイルパスマップ
     * @throws JSONException マップ追加に失敗
     */
    private void addDownloadMap(JSONObject paths) throws JSONException {

        if (null != paths) {

            // The field starts non-null, so this only matters if it has been cleared.
            if (null == mDownloadMap) {
                mDownloadMap = new TreeMap<String, String>();
            }

            // リソースのパスマップよりファイルパスを取得
            Iterator<?> it = paths.keys();

            while (it.hasNext()) {

                // リソース種別
                String key = it.next().toString();

                // リソースファイルパス
                String value = paths.getString(key);

                // Inner keys become cache file names (see writeCache). The TreeMap keeps them
                // sorted, so getResources starts the downloads in name order.
                mDownloadMap.put(key, value);
            }
        }
    }

    /**
     * ダウンロードするリソースファイルマップから削除する.
     *
     * @param key リソース種別
     */
    private void removeDownloadMap(String key) {

        // 指定されたリソースのダウンロードリストを削除する.
        mDownloadMap.remove(key);
        // Each task removes only its own key, and only after its file is written. Only the removal
        // that leaves the map empty fires the notification.
        if (mDownloadMap.isEmpty()) {

            // リスナーに通知する.
            notifyResourceDownloadListeners();
        }
    }

    /**
     * サーバーよりリソースを取得する.
     */
    private void getResources() {

        // Starts one retrying task per file. Each task removes its own entry when done. With no
        // file to fetch, the resources are ready at once.
        if (mDownloadMap.isEmpty()) {
            notifyResourceDownloadListeners();
        }
        // Runs once for each listed file. The file name is the key and the source URL is the
        // value.
        for (Map.Entry<String, String> e : mDownloadMap.entrySet()) {

            final String name = e.getKey();
            final String url = e.getValue();

            // リソースのダウンロードを行う.
            getResourceFile(name, url);
        }
    }

    /**
     * リソースをダウンロードする.
     *
     * @param name リソース種別名
     * @param url リソースファイルURL
     */
    private void getResourceFile(final String name, final String url) {

        repeat(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {

                // Starts as success, so a task whose entry is already gone stops without
                // downloading again.
                boolean get = true;

                // ダウンロードの対象にある場合.
                if (mDownloadMap.containsKey(name)) {

                    // URLからリソースを取得する.
                    HttpGet req = new HttpGet(url);

                    // Cookie settings.
                    String cookie = CookieStorage.getCookieFor(req.getURI().getHost());
                    // Attaches the cookies stored for the URL's host to the request.
                    req.setHeader("Cookie", cookie);

                    // The request runs on the calling thread. If it or writeCache throws, the
                    // entry stays in the map and isReady stays false.
                    HttpResponse resp = new GreeHttpClient().execute(req);

                    // Any status other than 200 counts as a failed attempt, including other 2xx
                    // codes.
                    if (resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        get = false;
                    } else {
                        // リソースファイルをキャッシュディレクトリに保持する.
                        writeCache(name, resp.getEntity().getContent());

                        // ダウンロード対象から削除
                        removeDownloadMap(name);
                    }
                    // Releases the connection, whatever the status.
                    EntityUtils.consume(resp.getEntity());
                }

                return get;
            }
        });
    }

    /**
     * キャッシュを保存する.
     * キャッシュディレクトリの指定のファイル名で、指定のストリーム内容を保存する.
     *
     * @param name ファイル名
     * @param in ストリーム
     * @throws IOException 入出力エラー
     *
     * @see #CACHE_DIR
     */
    private void writeCache(String name, InputStream in) throws IOException {
        // A null name writes nothing and leaves the stream unread.
        if (null != name) {
            byte[] buf = new byte[1024];
            // The name is resolved against the cache directory. It is rejected unless its
            // canonical path lies under the directory: "../prefs.xml" throws, while "sub/a.html"
            // passes.
            File cache = new File(CACHE_DIR, name);
            String dirPath = CACHE_DIR.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                // The trailing separator stops a sibling such as "cache2" from matching the prefix
                // "cache".
                dirPath += File.separator;
            }
            if (!cache.getCanonicalPath().startsWith(dirPath)) {
                throw new IOException("invalid cache file name: " + name);
            }
            FileOutputStream out = null;
            try {
                // Overwrites any earlier copy of the same file.
                out = new FileOutputStream(cache);
                int size;
                // Copies in 1 KB chunks until read returns -1.
                while ((size = in.read(buf)) >= 0) {
                    out.write(buf, 0, size);
                }
            } finally {
                if (null != out) {
                    // Only the output is closed here. The caller's EntityUtils.consume releases
                    // the input.
                    out.close();
                }
            }
        }
    }

    /**
     * リソースのダウンロードが完了しているか.
     * <pre>リソースファイルパスをサーバーより取得でき、全てのリソースファイルが
     * ダウンロードできている場合完了とする。</pre>
     *
     * @return リソースが準備完了している true
     */
    public boolean isReady() {

        // サーバよりリソースパスが取得できていて、全てのダウンロードが完了している.
        return (null != mResourcePath && mDownloadMap.isEmpty());
    }

    /**
     * 課金履歴WebViewに表示するHTMLデータを返す.
     * <pre>キャッシュに保持されているHTMLデータを返す。</pre>
     *
     * @return HTMLデータ
     */
    public String getHistoryData() {

        // Stays empty when the history file is missing or cannot be read.
        String data = "";

        // キャッシュの履歴ファイル
        File cache = new File(CACHE_DIR, HISTORY_HTML);
        if (cache.exists()) {
            try {
                // ファイル内容を返す.
                InputStream in = new FileInputStream(cache);
                // The file is decoded as UTF-8.
                BufferedReader reader =
                    new BufferedReader(new InputStreamReader(in, HTTP.UTF_8));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators, so every line gets "\n" back. "a\r\nb"
                    // therefore returns as "a\nb\n".
                    builder.append(line).append("\n");
                }
                reader.close();
                data = builder.toString();
            } catch (IOException e) {
                // A read error is logged, and the empty string is returned because data is set
                // only after a full read.
                GLog.printStackTrace(TAG, e);
            }
        }

        return data;
    }

    /**
     * リソースダウンロード通知リスナー追加.
     * Resources that are ready already are told to the listener at once.
     *
     * @param listener リソースダウンロード通知リスナー
     */
    public synchronized void addResourceDownloadListener(ResourceDownloadListener listener) {
        // A listener added after the resources are ready is called at once on the caller's thread
        // and is never stored, so it gets one callback.
        if (isReady()) {
            listener.onComplete();
        } else {
            mListener.add(listener);
        }
    }

    /**
     * リソースダウンロード通知リスナー削除.
     *
     * @param listener リソースダウンロード通知リスナー
     */
    public synchronized void removeResourceDownloadListener(ResourceDownloadListener listener) {
        mListener.remove(listener);
    }

    /**
     * リソースダウンロード通知リスナー（全て）削除.
     */
    public synchronized void removeResourceDownloadListeners() {
        mListener.clear();
    }

    /**
     * リソースダウンロード完了通知を行う.
     */
    private synchronized void notifyResourceDownloadListeners() {

        // A copy, so that a listener may remove itself.
        for (ResourceDownloadListener listener : new ArrayList<ResourceDownloadListener>(mListener)) {
            // Runs while holding this object's lock, on the thread whose removal emptied the map.
            // Listeners stay registered after being notified.
            listener.onComplete();
        }
    }

    /**
     * 繰り返し実行を行う.
     * 対象処理は指定間隔で実行される。毎回処理の戻り値で成功・失敗を判断し、
     * 最大試行回数を超えるまで繰り返される。
     *
     * @param task 実行する対象の処理
     *
     * @see Scheduler
     */
    public static void repeat(Callable<Boolean> task) {

        // The defaults are 20000 ms between attempts and 10 attempts, and CoreData values under
        // these keys override them; "5000" gives 5 s. A missing or non-numeric value makes
        // parseInt throw NumberFormatException, which keeps the default.
        int interval = RETRY_INTERVAL;
        try {
            String value = CoreData.get("depositPrefetchRetryInterval");
            interval = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // No problem
        }

        int max = RETRY_MAX_COUNT;
        try {
            String value = CoreData.get("depositPrefetchRetryMaxCount");
            max = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // No problem
        }

        Scheduler.repeat(task, 0, interval, max);
    }
}
