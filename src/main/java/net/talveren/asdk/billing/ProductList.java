package net.talveren.asdk.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Names of the application's products, fetched from the server the first time one is asked for.
 * Listeners are told (on the main thread) when the names arrive.
 */
public class ProductList {
    private static final String TAG = "ProductList";

    public interface UpdateListener {
        void onUpdate();
    }

    private static final List<UpdateListener> sListeners = new CopyOnWriteArrayList<UpdateListener>();

    /** Names by product id; null until they have arrived. */
    private static Map<String, String> sNames;

    private static boolean sLoading;

    public static void addListener(UpdateListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(UpdateListener listener) {
        sListeners.remove(listener);
    }

    /**
     * @return the product's name, or null while the names are not there (or the product is unknown)
     */
    public static synchronized String getName(String productId) {
        if (null == sNames) {
            load();
            return null;
        }
        return sNames.get(productId);
    }

    /**
     * Fetches the names unless a fetch is under way. A failed fetch is tried again on the next
     * getName.
     */
    private static void load() {
        if (sLoading) {
            return;
        }
        sLoading = true;
        new Request().oauthGree("/products/@app", "GET", new TreeMap<String, Object>(), null, false,
                new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int code, HeaderIterator headers, String body) {
                Map<String, String> names = new HashMap<String, String>();
                try {
                    JSONArray entry = new JSONObject(body).getJSONArray("entry");
                    for (int i = 0; i < entry.length(); i++) {
                        JSONObject product = entry.getJSONObject(i);
                        names.put(product.getString("product_id"), product.getString("name"));
                    }
                } catch (JSONException e) {
                    onFailure(code, headers, e.getMessage());
                    return;
                }
                synchronized (ProductList.class) {
                    sNames = names;
                    sLoading = false;
                }
                for (UpdateListener listener : sListeners) {
                    listener.onUpdate();
                }
            }

            @Override
            public void onFailure(int code, HeaderIterator headers, String body) {
                GLog.w(TAG, "product names: " + code + " " + body);
                synchronized (ProductList.class) {
                    sLoading = false;
                }
            }
        });
    }
}
