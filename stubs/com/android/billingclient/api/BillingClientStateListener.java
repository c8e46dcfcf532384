/*
 * Stand-in for the Google Play Billing client library (see BillingClient).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(@BillingClient.BillingResponse int resultCode);

    void onBillingServiceDisconnected();
}
