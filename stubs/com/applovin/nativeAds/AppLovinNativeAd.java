/*
 * Stand-in for the AppLovin SDK's native ad (com.applovin.nativeAds.AppLovinNativeAd), with only
 * the members this app calls. Only a test makes one (and queues it in AppLovinNativeAdService).
 */
package com.applovin.nativeAds;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppLovinNativeAd {
    private static final String TAG = "AppLovinNativeAd";

    private final String mTitle;
    private final String mDescriptionText;
    private final String mIconUrl;
    private final String mImageUrl;
    private final String mCtaText;
    private final String mClickUrl;

    public AppLovinNativeAd(String title, String descriptionText, String iconUrl, String imageUrl,
                            String ctaText, String clickUrl) {
        mTitle = title;
        mDescriptionText = descriptionText;
        mIconUrl = iconUrl;
        mImageUrl = imageUrl;
        mCtaText = ctaText;
        mClickUrl = clickUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescriptionText() {
        return mDescriptionText;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getCtaText() {
        return mCtaText;
    }

    /**
     * There is no ad server to tell: the impression is only logged.
     */
    public void trackImpression() {
        Log.d(TAG, "impression: " + mTitle);
    }

    /**
     * Opens the ad's click URL.
     */
    public void launchClickTarget(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mClickUrl))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
