package net.talveren.asdk.core.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view the SDK shows its server pages in (sign-in, billing, popups).
 */
public class GreeWebView extends WebView {
    public GreeWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
