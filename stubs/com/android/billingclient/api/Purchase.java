/*
 * Stand-in for the Google Play Billing client library (see BillingClient).
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String mSku;

    /**
     * Built from a sku, not purchase JSON.
     */
    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * Answer of {@link BillingClient#queryPurchases(String)}: the purchases, or null when the
     * client is not connected.
     */
    public static class PurchasesResult {
        private final List<Purchase> mPurchaseList;

        PurchasesResult(List<Purchase> purchasesList) {
            mPurchaseList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
