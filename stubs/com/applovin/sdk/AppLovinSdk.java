/*
 * Stand-in for the AppLovin SDK entry point (com.applovin.sdk.AppLovinSdk), with only the members
 * this app calls. There is no ad server behind it: its native ad service has no fill unless a
 * test queued ads (AppLovinNativeAdService.queueNativeAdsForTest).
 */
package com.applovin.sdk;

import android.content.Context;

import com.applovin.nativeAds.AppLovinNativeAdService;

public class AppLovinSdk {
    private static AppLovinSdk sInstance;

    private final AppLovinNativeAdService mNativeAdService = new AppLovinNativeAdService();

    private AppLovinSdk() {
    }

    /**
     * Nothing to set up without a server; the instance is made here if not yet there.
     */
    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppLovinSdk();
        }
        return sInstance;
    }

    public AppLovinNativeAdService getNativeAdService() {
        return mNativeAdService;
    }
}
