/*
 * Stand-in for the Google Play Billing client library (see BillingClient).
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(String purchaseToken, @BillingClient.BillingResponse int resultCode);
}
