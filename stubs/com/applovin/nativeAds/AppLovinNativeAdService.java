/*
 * Stand-in for the AppLovin SDK's native ad service (com.applovin.nativeAds.AppLovinNativeAdService),
 * with only the members this app calls. There is no ad server: a load answers no fill, unless a
 * test queued native ads with queueNativeAdsForTest; a load then takes them from the queue.
 */
package com.applovin.nativeAds;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppLovinNativeAdService {
    /**
     * AppLovin's error code for "no ad to serve".
     */
    private static final int NO_FILL = 204;

    private static final LinkedList<AppLovinNativeAd> sQueued = new LinkedList<>();

    /**
     * For tests: the next loads are served these ads, in this order.
     */
    public static synchronized void queueNativeAdsForTest(AppLovinNativeAd... ads) {
        for (AppLovinNativeAd ad : ads) {
            sQueued.add(ad);
        }
    }

    /**
     * For tests: forget the ads not served yet.
     */
    public static synchronized void clearQueueForTest() {
        sQueued.clear();
    }

    /**
     * Answers with up to count queued ads, or no fill when none is queued.
     */
    public void loadNativeAds(int count, AppLovinNativeAdLoadListener listener) {
        List<AppLovinNativeAd> ads = new ArrayList<>();
        synchronized (AppLovinNativeAdService.class) {
            while (ads.size() < count && !sQueued.isEmpty()) {
                ads.add(sQueued.removeFirst());
            }
        }
        // This calls back before returning, on the caller's thread, whereas the SDK answers after
        // a network load.
        if (ads.isEmpty()) {
            listener.onNativeAdsFailedToLoad(NO_FILL);
        } else {
            listener.onNativeAdsLoaded(ads);
        }
    }
}
