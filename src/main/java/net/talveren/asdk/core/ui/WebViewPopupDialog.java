package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.IPerformanceManager;
import net.talveren.asdk.core.analytics.performance.PerformanceData;
import net.talveren.asdk.core.util.Scheme;

/**
 * A dialog showing a web page (getEndPoint()) under an optional dismiss button. Subclasses supply
 * the web client; it is created and installed, and the page loaded, when the dialog is first shown.
 */
public abstract class WebViewPopupDialog extends Dialog {

    /** Set before a subclass constructor runs. */
    protected IPerformanceManager mManager = Injector.getInstance(IPerformanceManager.class);
    protected PerformanceData mPerformData;

    private GreeWebView mWebView;
    private Button mDismissButton;

    public WebViewPopupDialog(Context context) {
        super(context, android.R.style.Theme_NoTitleBar);
        mWebView = new GreeWebView(context);
        mDismissButton = new Button(context);
        mDismissButton.setText(RR.string("gree_button_close"));
        mDismissButton.setVisibility(View.GONE);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mDismissButton);
        layout.addView(mWebView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createWebViewClient();
        mWebView.setWebViewClient(getWebViewClient());
        mWebView.loadUrl(getEndPoint());
    }

    protected GreeWebView getWebView() {
        return mWebView;
    }

    protected void switchDismissButton(boolean show) {
        mDismissButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    /** Index of the dialog's open event. */
    protected abstract int getOpenedEvent();

    /** Index of the dialog's close event. */
    protected abstract int getClosedEvent();

    /** The page the dialog opens with. */
    protected abstract String getEndPoint();

    /**
     * The page closes the dialog by loading "<app scheme>://close"; other URLs load as usual.
     */
    protected abstract class PopupDialogWebViewClient extends WebViewClient {

        public PopupDialogWebViewClient(Context context) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(Scheme.getAppScheme() + "://close")) {
                onDialogClose(url);
                dismiss();
                return true;
            }
            return false;
        }

        protected abstract void onDialogClose(String url);
    }
}
