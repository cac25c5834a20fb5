package net.talveren.asdk.billing;

import android.content.Context;

import net.talveren.asdk.billing.request.BillingServiceInvoker;

/**
 * The billing entry of a billing activity: a BillingService of its own, bound to the market from
 * the start. Creating one also starts fetching the billing resources.
 */
public class GreeBilling {

    private BillingService mService;

    public GreeBilling(Context context) {
        mService = new BillingService();
        mService.setContext(context);
        mService.bindToMarketBillingService();
        BillingResource.initialize();
    }

    /**
     * @return true when the market is connected and has billing available
     */
    public boolean checkBillingSupported() {
        return BillingServiceInvoker.checkBillingSupported(mService);
    }

    /**
     * @return false when the market refused the request or can't be bound
     */
    public boolean requestPurchase(String productId) {
        return BillingServiceInvoker.requestPurchase(mService, productId);
    }
}
