/*
 * Stand-in for the AppLovin SDK's native ad load callback
 * (com.applovin.nativeAds.AppLovinNativeAdLoadListener).
 */
package com.applovin.nativeAds;

import java.util.List;

public interface AppLovinNativeAdLoadListener {
    /**
     * @param nativeAds the loaded AppLovinNativeAd objects
     */
    void onNativeAdsLoaded(List nativeAds);

    void onNativeAdsFailedToLoad(int errorCode);
}
