/*
 * Runs the coin shop for the caller named in the launching intent: setup checks the caller and
 * creates the billing entry, then start shows PurchaseDialog, and dismissing it finishes the
 * activity.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.talveren.asdk.core.RR;

/**
 * The coin shop: shows PurchaseDialog for the caller named in the launching intent, and finishes
 * when the dialog is dismissed.
 */
public class PurchaseActivity extends AbstractAuthorizeActivity {

    private PurchaseDialog mPurchaseDialog;

    @Override
    protected boolean setup() {
        // If either caller extra is missing, the error dialog is shown and setup returns false;
        // pressing OK on that dialog finishes the activity, and no billing is created.
        if (!CallerInfo.initialize(getIntent())) {
            CallerInfo.showIntentError(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return false;
        }
        // Creating GreeBilling binds the market billing service and starts fetching billing
        // resources, so this happens only once the caller is known.
        mGreeBilling = new GreeBilling(this);
        return true;
    }

    @Override
    protected void start() {
        mPurchaseDialog = new PurchaseDialog(this);
        // Any dismissal of the dialog ends the activity, so the activity lives only as long as the
        // shop dialog.
        mPurchaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        mPurchaseDialog.show();
    }

    GreeBilling getGreeBilling() {
        return mGreeBilling;
    }

    void showAlertDialog(int iconRes, int titleRes, int messageRes,
            DialogInterface.OnClickListener listener) {
        showAlertDialog(iconRes, titleRes, getString(messageRes), listener);
    }

    void showAlertDialog(int iconRes, int titleRes, String message,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this).setIcon(iconRes).setTitle(titleRes).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    void showBillingUnsupportedAlertDialog() {
        // With a null listener, OK only closes the alert, and the activity stays open.
        showAlertDialog(android.R.drawable.ic_dialog_alert, RR.string("gree_alert_error_title"),
                RR.string("gree_billing_unsupported_message"), null);
    }
}
