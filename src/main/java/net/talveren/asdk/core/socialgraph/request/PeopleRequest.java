/*
 * Fetches one page of user profiles with an OAuth GET, maps the JSON body with Gson into a
 * Response, and gives the listener the start index, the total and the GreeUser array. The caller
 * picks the limited field set or all fields, and the shorter overload always asks for all fields.
 * A performance record (OS flow, index 0) gets a start mark before the call, then an end or error
 * mark, and is flushed. An exception raised before the listener is called becomes an onFailure
 * call, while one thrown by the listener itself is rethrown.
 */
package net.talveren.asdk.core.socialgraph.request;

import java.util.TreeMap;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;
import com.google.gson.Gson;

import org.apache.http.HeaderIterator;

/**
 * Use for Gree get people data
 *
 */
public class PeopleRequest {

    // Simplify response parameter from Gson.
    static class Response { // Use by Gson only
        /**
         * The counts are kept as strings and parsed to int later, so a missing or non-numeric
         * value makes that parse throw and ends in onFailure.
         */
        public String startIndex;
        public String itemsPerPage;
        public String totalResults;
        public GreeUser[] entry;

        /**
         * The constructor is private, so only Gson creates these objects when it maps a body.
         */
        private Response() {}
    }

    private static final String TAG = "PeopleRequest";

    private static final String ALL_FIELDS = "id,nickname,displayName,userGrade,region,subregion,language,timezone,aboutMe,birthday,profileUrl,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlXlarge,thumbnailUrlHuge,gender,age,bloodType,hasApp,userHash,userType,userSpecified";

    /**
     * The limited set asks only for ids, names and thumbnail URLs.
     */
    private static final String LIMITED_FIELDS = "id,nickname,displayName,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlXlarge,thumbnailUrlHuge";

    private static boolean isDebug = false;
    private static boolean isVerbose = false;

    /**
     * Get people from the given url with all fields
     */
    public void getPeople(String url, int startIndex, int num, GreeUser.GreeUserListener listener) {
        // Delegates with isLimitedInfo set to false, so every field is requested.
        this.getPeople(url, false, startIndex, num, listener);

    }

    public void getPeople(String url, boolean isLimitedInfo, int startIndex, int num, final GreeUser.GreeUserListener listener) {
        Request request = new Request();

        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(num));
        if (isLimitedInfo) {
            params.put("fields", LIMITED_FIELDS);
        } else {
            params.put("fields", ALL_FIELDS);
        }
        if (isDebug) {
            GLog.d(TAG,url);
        }

        final IPerformanceManager manager = Injector.getInstance(IPerformanceManager.class);
        final PerformanceData performData = manager.createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 0);
        manager.recordData(performData, "url_load_start");

        request.oauthGree(url, "GET", params, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator responseHeaders, String body) {
                if (isDebug) {
                    GLog.d(TAG, "Http response:" + body);
                }
                // Tells exceptions from the listener apart from exceptions raised while parsing.
                boolean answered = false;
                try {
                    Gson gson = Injector.getInstance(Gson.class);
                    Response response = gson.fromJson(body, Response.class);
                    if (isVerbose) {
                        GLog.d(TAG, "result:" + response.startIndex + " " + response.itemsPerPage + " " + response.totalResults);
                    }

                    // If the number parsing below fails, the record has already been marked and
                    // flushed here, and it then gets an error mark and a second flush in the
                    // catch.
                    manager.recordData(performData, "url_load_end");
                    manager.flushData(performData);

                    if (null != listener) {
                        // Parsing happens only when there is a listener; for example, "1" and "20"
                        // become 1 and 20. With no listener, bad numbers go unnoticed.
                        int start = Integer.parseInt(response.startIndex);
                        int total = Integer.parseInt(response.totalResults);
                        // Set just before the call, so only an exception thrown by the listener
                        // itself takes the rethrow path.
                        answered = true;
                        listener.onSuccess(start, total, response.entry);
                    }
                } catch (Exception e) {
                    if (answered) {
                        // The listener's own fault, not the request's: it had its answer.
                        throw e;
                    }
                    manager.recordData(performData, "url_laod_error");
                    manager.flushData(performData);

                    if (null != listener) {
                        // The message is the exception's toString, a colon and the raw body.
                        listener.onFailure(responseCode, responseHeaders, e.toString() + ":" + body);
                    }
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator responseHeaders, String body) {
                manager.recordData(performData, "url_laod_error");
                manager.flushData(performData);

                if (null != listener) {
                    listener.onFailure(responseCode, responseHeaders, body);
                }
            }
        });
    }

}
