/*
 * Shows the purchase history dialog, either when started from outside with caller data in the
 * intent or when opened from the purchase flow through launch. A progress dialog is shown until
 * billing resources are ready. Dismissing the history dialog finishes the activity. As a
 * ProductList listener, it fills in missing product names in the purchase database whenever the
 * product list updates, then reloads the history page.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractAuthorizeActivity
        implements ProductList.UpdateListener {
    private static final String KEY_IS_INSIDE_CALL = "isInsideCall";
    private static final int PURCHASE_HISTORY_DIALOG_ID = 1;

    private ProgressDialog mProgressDialog;
    private PurchaseHistoryDialog mHistoryDialog;
    private BillingResource.ResourceDownloadListener mResourceListener;

    @Override
    protected boolean setup() {
        // launch sets this flag, so an internal start skips caller setup and does not create a new
        // GreeBilling.
        if (!getIntent().getBooleanExtra(KEY_IS_INSIDE_CALL, false)) {
            boolean noError = CallerInfo.initialize(getIntent());
            if (noError == false) {
                CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Returns false after showing the error, and the activity finishes when the user
                // taps the alert's button.
                return noError;
            }
            mGreeBilling = new GreeBilling(this);
        }
        // Registered on both start paths. onDestroy removes it.
        ProductList.addListener(this);
        return true;
    }

    @Override
    protected void start() {
        BillingResource resource = BillingResource.getInstance();
        // The dialog is shown only once billing resources are ready. Until then a progress dialog
        // is shown. The listener removes itself so it acts once, and it posts the UI work to the
        // UI thread. Closing the activity first removes it.
        if (resource.isReady()) {
            showDialog(PURCHASE_HISTORY_DIALOG_ID);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.init(null, null, true);
            mProgressDialog.show();
            resource.addResourceDownloadListener(mResourceListener = new BillingResource.ResourceDownloadListener() {
                @Override
                public void onComplete() {
                    BillingResource.getInstance().removeResourceDownloadListener(this);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressDialog.dismiss();
                            showDialog(PURCHASE_HISTORY_DIALOG_ID);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
        // mResourceListener is set only on the waiting path, which is also where mProgressDialog
        // was created. That makes the dismiss call below valid whenever this branch runs.
        if (mResourceListener != null) {
            BillingResource.getInstance().removeResourceDownloadListener(mResourceListener);
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case PURCHASE_HISTORY_DIALOG_ID:
            mHistoryDialog = new PurchaseHistoryDialog(this);
            mHistoryDialog.setTitleType(2);
            // Closing the history dialog closes the whole activity.
            mHistoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;
        }
        // For an id other than PURCHASE_HISTORY_DIALOG_ID, this returns whatever history dialog is
        // already stored, which may be null.
        return mHistoryDialog;
    }

    /**
     * Adds the inside-call flag so setup skips reading caller data from the intent.
     */
    static void launch(Context context) {
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_IS_INSIDE_CALL, true);
        Intent intent = new Intent();
        intent.setClass(context, PurchaseHistoryActivity.class).putExtras(extras);
        context.startActivity(intent);
    }

    /**
     * The database update runs on the calling thread and only the page reload is posted to the UI
     * thread. The reload is skipped if the history dialog has not been created yet.
     */
    @Override
    public void onUpdate() {
        PurchaseDatabase db = new PurchaseDatabase(this);
        db.updateProductNames();
        db.close();
        if (mHistoryDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHistoryDialog.reloadHistoryPage();
                }
            });
        }
    }
}
