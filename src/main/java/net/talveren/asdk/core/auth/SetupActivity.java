package net.talveren.asdk.core.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.talveren.asdk.core.storage.CookieStorage;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.util.Scheme;

/**
 * Shows a sign-in page of the server. The page ends by loading an app-scheme URL: with an "error"
 * parameter it reports onError, with "cancel" onCancel, otherwise onSuccess. The dismiss button
 * and Back report onCancel.
 */
public class SetupActivity extends Activity {
    public interface SetupListener {
        public void onSuccess();
        public void onCancel();
        public void onError();
    }

    private static SetupListener sListener;
    private static Uri sResult;

    /**
     * Starts the activity of the intent on the page at url; the listener may be null.
     */
    public static void setup(Context context, Intent intent, String url, SetupListener listener) {
        sListener = listener;
        context.startActivity(intent.putExtra("url", url));
    }

    /**
     * The app-scheme URL the last page ended on (null when it was dismissed).
     */
    public static Uri getResult() {
        return sResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        if (needUuid(url)) {
            url = Uri.parse(url).buildUpon().appendQueryParameter("uuid",
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)).build().toString();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (needDismissButton(url)) {
            Button dismiss = new Button(this);
            dismiss.setText("Close");
            dismiss.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    end(null);
                }
            });
            layout.addView(dismiss);
        }
        GreeWebView webView = new GreeWebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(Scheme.getAppScheme() + ":")) {
                    return false;
                }
                end(Uri.parse(url));
                return true;
            }
        });
        layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        // The server's pages see the session that CookieStorage keeps.
        String cookie = CookieStorage.getCookieFor(Uri.parse(url).getHost());
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        end(null);
    }

    /**
     * Whether the page gets a button that dismisses it.
     */
    protected boolean needDismissButton(String url) {
        return true;
    }

    /**
     * Whether the page's URL gets the device id as "uuid".
     */
    protected boolean needUuid(String url) {
        return false;
    }

    private void end(Uri result) {
        SetupListener listener = sListener;
        sListener = null;
        sResult = result;
        finish();
        if (listener == null) {
            return;
        }
        if (result == null || result.getQueryParameter("cancel") != null) {
            listener.onCancel();
        } else if (result.getQueryParameter("error") != null) {
            listener.onError();
        } else {
            listener.onSuccess();
        }
    }
}
