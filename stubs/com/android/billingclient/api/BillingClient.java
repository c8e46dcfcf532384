/*
 * Stand-in for the Google Play Billing client library (com.android.billingclient, the API before
 * 1.0), with only the members this app calls. There is no Play Store behind it: it answers as for
 * a user who never paid. No purchases are owned, and a purchase flow cannot be completed
 * (launchBillingFlow answers BILLING_UNAVAILABLE). Only a test may record a purchase, through
 * recordPurchaseForTest; queryPurchases then returns it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /**
     * Response codes of the billing calls.
     */
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /**
     * Product types.
     */
    public @interface SkuType {
        String INAPP = "inapp";
    }

    public static class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mListener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(mContext, mListener);
        }
    }

    /**
     * Skus of the in-app products owned, recorded only by tests.
     */
    private static final List<String> sOwnedSkus = new ArrayList<>();

    /**
     * For tests: the user owns the in-app product sku from now on.
     */
    public static synchronized void recordPurchaseForTest(String sku) {
        if (!sOwnedSkus.contains(sku)) {
            sOwnedSkus.add(sku);
        }
    }

    /**
     * For tests: forget every recorded purchase.
     */
    public static synchronized void clearPurchasesForTest() {
        sOwnedSkus.clear();
    }

    private final Context mContext;
    private final PurchasesUpdatedListener mListener;
    private boolean mReady;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        mContext = context;
        mListener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    public void startConnection(BillingClientStateListener listener) {
        // This connects at once and answers OK synchronously. The real client binds to the Play
        // Store service, answers later and may report a disconnect.
        mReady = true;
        listener.onBillingSetupFinished(BillingResponse.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!mReady) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (BillingClient.class) {
                for (String sku : sOwnedSkus) {
                    purchases.add(new Purchase(sku));
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * Nothing can be bought here: an owned product answers ITEM_ALREADY_OWNED, anything else
     * BILLING_UNAVAILABLE, and the purchases listener is never told of a purchase.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        synchronized (BillingClient.class) {
            if (SkuType.INAPP.equals(params.getSkuType()) && sOwnedSkus.contains(params.getSku())) {
                return BillingResponse.ITEM_ALREADY_OWNED;
            }
        }
        return BillingResponse.BILLING_UNAVAILABLE;
    }

    /**
     * Consumes the owned purchase with this token; answers ITEM_NOT_OWNED when there is none.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener listener) {
        int response = BillingResponse.ITEM_NOT_OWNED;
        if (!mReady) {
            response = BillingResponse.SERVICE_DISCONNECTED;
        } else {
            synchronized (BillingClient.class) {
                for (String sku : sOwnedSkus) {
                    if (purchaseToken(sku).equals(purchaseToken)) {
                        sOwnedSkus.remove(sku);
                        response = BillingResponse.OK;
                        break;
                    }
                }
            }
        }
        // The listener runs on the calling thread before this returns, unlike the real client,
        // which answers asynchronously.
        listener.onConsumeResponse(purchaseToken, response);
    }

    private String purchaseToken(String sku) {
        return SkuType.INAPP + ":" + mContext.getPackageName() + ":" + sku;
    }
}
