/*
 * Builds JSON request bodies for a phone-number PIN flow and posts them through JsonClient:
 * requestSMS and requestIVR ask the server to send a PIN, and commit sends that PIN back. The
 * integer mode picks the endpoint family for all three methods: 1 for upgrade, 2 for reauthorize,
 * and any other value for register. Mode 2 is sent with JsonClient.oauth2 and the others with
 * plain http. Every body carries the user key read from AuthorizeContext once, at construction. A
 * successful non-upgrade commit stores the returned OAuth credentials, hands them to the
 * IAuthorizer, and saves a session cookie from the response headers before notifying the listener.
 */
package net.talveren.asdk.core.auth.pincode;

import android.text.TextUtils;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.AuthorizeContext;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.auth.OAuthStorage;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.util.Url;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.json.JSONException;
import org.json.JSONObject;

public class Pincode implements IPinCode {
    
    /*****************************************************************************************
    Public Interfaces
     *****************************************************************************************/
    public interface RequestListener {
        public void onSuccess();
        /**
         * A statusCode of 0 with null headers means the JSON body could not be built and no
         * request was sent; any other call carries values from the HTTP response.
         */
        public void onFailure(int statusCode, HeaderIterator headerIterator, String response);
    }
    
    public interface CommitListener {
        public void onSuccess();
        public void onFailure(int statusCode, HeaderIterator headerIterator, String response);
    }
    
    private static final String TAG = Pincode.class.getSimpleName();
    /**
     * Assigned only in the constructor and sent as "context" in every body, so a Pincode created
     * before the key is available keeps whatever value it read then.
     */
    private String mUserKey = null;
    
    /*****************************************************************************************
    コンストラクタ
     *****************************************************************************************/
    public Pincode() {
        mUserKey = AuthorizeContext.getUserKey();
    }
    

    @Override
    public void requestSMS(String userId, String countryCode, String telNo, int year, int month, int day, int mode,
    RequestListener listener) {

        // Url設定
        String urlStr = Url.getRegisterBySmsPincode();
        // Only modes 1 and 2 replace the register URL; 0, negative or unknown values all fall back
        // to registration.
        if (mode == 1) {
            // アップグレード
            urlStr = Url.getUpgradeBySmsPincode();
        } else if (mode == 2) {
            // 再認証
            urlStr = Url.getReauthorizeBySmsPincode();
        }
        
        // ボディ設定
        JSONObject jsonObj = new JSONObject();
        try {
            // user_id is left out of the body when null rather than sent as an empty value.
            if (userId != null) {
                jsonObj.put("user_id", userId);
            }
            jsonObj.put("country", countryCode);
            jsonObj.put("telno", telNo);
            // Birth is sent only when all three parts are positive, so 1990/0/15 omits it; values
            // are not range-checked, so month 13 is sent as "13".
            if (year > 0 && month > 0 && day > 0) {
                jsonObj.put("birth", createBirthJson(year, month, day));
            }
            jsonObj.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        
        // 結果通知先
        OnResponseCallback<String> handler = new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
                if (listener != null) {
                    listener.onFailure(statusCode, headerIterator, response);
                }
            }
        };
        
        // リクエスト発行 (1 = POST)
        if (mode == 2) {
            new JsonClient().oauth2(urlStr, 1, jsonObj.toString(), false, handler);
        } else {
            new JsonClient().http(urlStr, 1, jsonObj.toString(), false, handler);
        }
    }
    
    
    /**
     * Same URL choice, body and dispatch as requestSMS, including the SMS pincode URLs; the only
     * body difference is the added "is_ivr": 1.
     */
    @Override
    public void requestIVR(String userId, String countryCode, String telNo, int year, int month, int day,
            int mode, RequestListener listener) {

        // Url設定
        String urlStr = Url.getRegisterBySmsPincode();
        if (mode == 1) {
            // アップグレード
            urlStr = Url.getUpgradeBySmsPincode();
        } else if (mode == 2) {
            // 再認証
            urlStr = Url.getReauthorizeBySmsPincode();
        }
        
        // ボディ設定
        JSONObject jsonObj = new JSONObject();
        try {
            if (userId != null) {
                jsonObj.put("user_id", userId);
            }
            jsonObj.put("country", countryCode);
            jsonObj.put("telno", telNo);
            if (year > 0 && month > 0 && day > 0) {
                jsonObj.put("birth", createBirthJson(year, month, day));
            }
            jsonObj.put("is_ivr", 1);
            jsonObj.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        
        // 結果通知先
        OnResponseCallback<String> handler = new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
                if (listener != null) {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
                if (listener != null) {
                    listener.onFailure(statusCode, headerIterator, response);
                }
            }
        };
        
        // リクエスト発行 (1 = POST)
        if (mode == 2) {
            new JsonClient().oauth2(urlStr, 1, jsonObj.toString(), false, handler);
        } else {
            new JsonClient().http(urlStr, 1, jsonObj.toString(), false, handler);
        }
    }
    
    
    @Override
    public void commit(String userId, String countryCode, String telNo, String pinCode, String nickname,
            int year, int month, int day, final int mode, final CommitListener listener) {

        // Url設定
        String urlStr = Url.getRegisterBySmsCommit();
        if (mode == 1) {
            // アップグレード
            urlStr = Url.getUpgradeBySmsCommit();
        } else if (mode == 2) {
            // 再認証
            urlStr = Url.getReauthorizeBySmsCommit();
        }
        
        // ボディ設定
        JSONObject jsonObj = new JSONObject();
        try {
            if (userId != null) {
                jsonObj.put("user_id", userId);
            }
            jsonObj.put("country", countryCode);
            jsonObj.put("telno", telNo);
            jsonObj.put("pincode", pinCode);
            // An empty nickname is treated like null and omitted, so "" never reaches the server.
            if (!TextUtils.isEmpty(nickname)) {
                jsonObj.put("nick_name", nickname);
            }
            if (year > 0 && month > 0 && day > 0) {
                jsonObj.put("birth", createBirthJson(year, month, day));
            }
            jsonObj.put("context", mUserKey);
        } catch (JSONException e) {
            GLog.printStackTrace(TAG, e);
            if (listener != null) {
                listener.onFailure(0, null, e.getMessage());
            }
            return;
        }
        
        // 結果通知先
        OnResponseCallback<String> handler = new OnResponseCallback<String>() {

            @Override
            public void onSuccess(int statusCode, HeaderIterator headerIterator, String response) {
                GLog.d(TAG, "commit result : " + response);
                
                // For an upgrade the body is not parsed and no token is stored, so the credentials
                // already held stay in place.
                if (mode == 1) {
                    // アップグレード時はそのまま
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    // SMS認証時
                    try {
                        // Register and reauthorize responses must contain oauth_token,
                        // oauth_token_secret and user_id; if any key is missing, getString throws
                        // and an HTTP success is reported as a failure with the original status
                        // and body.
                        JSONObject jsonResult = new JSONObject(response);
                        String token = jsonResult.getString("oauth_token");
                        String secret = jsonResult.getString("oauth_token_secret");
                        // This is the server's user id, which shadows the commit parameter of the
                        // same name.
                        String userId = jsonResult.getString("user_id");
                        
                        // トークンを保存
                        OAuthStorage storage = new OAuthStorage(Core.getInstance().getContext());
                        // The same token and secret are written to OAuthStorage and also set on
                        // the IAuthorizer from Injector, so both hold the new pair.
                        storage.setToken(token);
                        storage.setSecret(secret);
                        storage.setUserId(userId);
                        Injector.getInstance(IAuthorizer.class).setTokenWithSecret(token, secret);

                        // Runs before onSuccess, so the listener is notified only after the
                        // session cookie has been saved.
                        saveGssIdFromHeader(headerIterator);
                        
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } catch (JSONException e) {
                        GLog.printStackTrace(TAG, e);
                        if (listener != null) {
                            listener.onFailure(statusCode, headerIterator, response);
                        }
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, HeaderIterator headerIterator, String response) {
                if (listener != null) {
                    listener.onFailure(statusCode, headerIterator, response);
                }
            }
        };
        
        // リクエスト発行 (1 = POST)
        if (mode == 2) {
            new JsonClient().oauth2(urlStr, 1, jsonObj.toString(), false, handler);
        } else {
            new JsonClient().http(urlStr, 1, jsonObj.toString(), false, handler);
        }
    }

    
    //Birth JSON
    private JSONObject createBirthJson(int year, int month, int day) throws JSONException {
        // Zero-pads each part as a string: (1990, 4, 7) gives
        // {"year":"1990","month":"04","day":"07"}. Wider values are not cut, so year 12345 stays
        // "12345".
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("year", String.format("%04d", year));
        jsonObj.put("month", String.format("%02d", month));
        jsonObj.put("day", String.format("%02d", day));
        return jsonObj;
    }
    
    // gssidの保存
    private void saveGssIdFromHeader(HeaderIterator headerIterator) {
        // Only "Set-Cookie" headers (names are case-insensitive) are examined. Each value is split on ';', so
        // cookie attributes such as path are scanned too.
        while (headerIterator.hasNext()) {
            Header header = headerIterator.nextHeader();

            if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                String setCookieCollection = header.getValue();        
                // If the key is K, the value "K=abc; path=/" splits into "K=abc" and " path=/",
                // and only the first piece matches.
                String[] cookieList = setCookieCollection.split(";");

                for (String cookieItem : cookieList) {
                    // Uses contains rather than startsWith, so any piece with "K=" anywhere in it
                    // matches, including one whose name only ends in K.
                    if (cookieItem.contains(CookieStorage.getGssIdKey() + "=")) {
                        String[] values = cookieItem.split("=");
                        // "K=" splits into a single element because Java drops trailing empty
                        // strings, so an empty value saves nothing.
                        if (values.length > 1) {
                            String gssIdValue = values[1];
                            GLog.d(TAG, "gssid=" + gssIdValue);
                            // Only the text between the first and second '=' is kept; it is stored
                            // as "K=abc".
                            CookieStorage.setSessionsWithEncrypt(CookieStorage.getGssIdKey() + "=" + gssIdValue);
                        }
                    }
                }
            }
        }
    }
}
