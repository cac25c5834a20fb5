/*
 * Fetches one page of ignored users with an OAuth GET and gives the listener the page's start
 * index, its total and the ignorelistId of each entry. The query carries startIndex, count and the
 * fields list, and the JSON body is parsed with org.json. How "entry" is read depends on
 * totalResults: it is an array when there is more than one result and may be an object or a
 * one-element array when there is one. A performance record (OS flow, index 3) gets a start mark
 * before the call, then an end mark or an error mark, and is flushed on the success and failure
 * paths.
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

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use for Gree get ignored users data
 */
public class IgnoredUsersRequest {


    private static final String TAG = "IgnoredUsersRequest";

    /**
     * Sent unchanged as the "fields" query parameter on every call.
     */
    private static final String ALL_FIELDS = "id,nickname,displayName,userGrade,region,subregion,language,timezone,aboutMe,birthday,profileUrl,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlLarge,thumbnailUrlHuge,gender,age,bloodType,hasApp,userHash,userType";

    /**
     * Both flags are static, start false and are never changed here, so every debug and verbose
     * log branch stays off.
     */
    private static boolean isDebug = false;
    private static boolean isVerbose = false;


    /**
     * Get the ids of ignored users
     *
     * @param url      request url
     * @param listener Gree ignored user listener
     */
    public void getPeople(String url, int startIndex, int num, final GreeUser.GreeIgnoredUserListener listener) {
        Request request = new Request();

        // A TreeMap keeps the parameters ordered by key, and each value is passed as a string.
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        params.put("startIndex", Integer.toString(startIndex));
        params.put("count", Integer.toString(num));
        params.put("fields", ALL_FIELDS);

        if (isDebug) {
            GLog.d(TAG, url);
        }

        final IPerformanceManager manager = Injector.getInstance(IPerformanceManager.class);
        // The record is created and marked before the request is sent, so the time it measures
        // includes the network round trip.
        final PerformanceData performData = manager.createData(PerformanceIndexMap.PerformanceFlowIndex.OS, 3);
        manager.recordData(performData, "url_load_start");

        request.oauthGree(url, "GET", params, null, false, new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int responseCode, HeaderIterator responseHeaders, String body) {
                int totalResults = 0;
                int startIndex = 0;
                String[] ignore = null;

                if (isVerbose) {
                    GLog.d(TAG, "Http response:" + body);
                }
                try {
                    JSONObject result = new JSONObject(body);

                    try {
                        totalResults = result.getInt("totalResults");
                    } catch (JSONException e) {
                        // A missing totalResults counts as 1, which sends parsing into the
                        // single-entry branch below.
                        totalResults = 1;
                        GLog.d(TAG, "response don't have totalResult");
                    }

                    try {
                        startIndex = result.getInt("startIndex");
                    } catch (JSONException e) {
                        // A missing startIndex is reported to the listener as 1.
                        startIndex = 1;
                        GLog.d(TAG, "response don't have startIndex");
                    }

                    if (totalResults > 1) {

                        // The number of ids comes from the array's length, not from totalResults;
                        // for example, totalResults 5 with 3 entries gives 3 ids.
                        JSONArray entries = result.getJSONArray("entry");
                        int len = entries.length();
                        ignore = new String[len];
                        for (int i = 0; i < len; i++) {
                            ignore[i] = entries.getJSONObject(i).getString("ignorelistId");
                        }

                    } else if (totalResults <= 0) {
                        // With zero or a negative total, ignore stays null and the listener gets
                        // null ids.
                        if (isVerbose) {
                            GLog.d(TAG, "No ignored users");
                        }
                    } else {

                        // A missing "entry" throws here and ends in the outer catch as a listener
                        // failure; its text form is used only to check that it is not empty.
                        String entry = result.getString("entry");
                        if (entry != null && entry.length() > 0) {
                            ignore = new String[1];
                            try {
                                // The object form is tried first; if "entry" is not an object, the
                                // first element of the array form is read instead.
                                ignore[0] = result.getJSONObject("entry").getString("ignorelistId");
                            } catch (JSONException e) {
                                ignore[0] = result.getJSONArray("entry").getJSONObject(0).getString("ignorelistId");
                            }
                        } else {
                            // An empty entry with a total of 1 is reported as zero results with
                            // null ids.
                            totalResults = 0;
                        }
                    }

                    // The end mark is recorded only once every value has been read; a JSON error
                    // skips this and goes to the catch.
                    manager.recordData(performData, "url_load_end");
                    manager.flushData(performData);

                    if (null != listener) {
                        listener.onSuccess(startIndex, totalResults, ignore);
                    }

                } catch (JSONException e) {
                    if (null != listener) {
                        // Parse errors keep the server's response code and headers, and the
                        // message carries the exception text followed by the raw body.
                        listener.onFailure(responseCode, responseHeaders, e.getMessage() + " : " + "Invalid server response, invalid json format : " + body);
                    }
                    GLog.printStackTrace(TAG, e);
                }
            }

            @Override
            public void onFailure(int responseCode, HeaderIterator responseHeaders, String body) {
                // A transport or status failure records an error mark and flushes the record
                // before the listener is told.
                manager.recordData(performData, "url_laod_error");
                manager.flushData(performData);

                if (null != listener) {
                    listener.onFailure(responseCode, responseHeaders, body);
                }
            }
        });
    }

}
