/*
 * Loads AppLovin native ads and hands them to the base request as offers. The SDK is initialized
 * on the first load through a static flag shared by all instances. Each load caps the count, then
 * the asynchronous listener wraps every returned ad in an ApplovinOfferInfo and calls onSuccess,
 * or calls onFail with the SDK error code.
 */
package fenrelia.ads.applovin;

import android.content.Context;
import android.support.annotation.Nullable;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import fenrelia.ads.AbstractOfferInfo;
import fenrelia.ads.AbstractRequest;

import java.util.LinkedList;
import java.util.List;

public class ApplovinRequest extends AbstractRequest {
    private static final String TAG = "ApplovinRequest";
    private static boolean initialized;
    private int MAX_RESULTS_ALLOWED = 5;

    public ApplovinRequest(@Nullable String placementId) {
        super(placementId);
    }

    private void init(Context appContext) {
        AppLovinSdk.initializeSdk(appContext);
        initialized = true;
    }

    @Override
    public void load(final Context context, int resultsToFetch) {
        if (!initialized) {
            init(context.getApplicationContext());
        }
        // Caps the count at five: 8 becomes 5, 3 stays 3.
        resultsToFetch = (resultsToFetch < MAX_RESULTS_ALLOWED) ? resultsToFetch : MAX_RESULTS_ALLOWED;
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        sdk.getNativeAdService().loadNativeAds(resultsToFetch, new AppLovinNativeAdLoadListener() {
            @Override
            public void onNativeAdsLoaded(final List nativeAds) {
                List<AbstractOfferInfo> offerList = new LinkedList<>();
                // The raw list is cast element by element.
                for (Object o : nativeAds) {
                    offerList.add(new ApplovinOfferInfo((AppLovinNativeAd) o));
                }
                onSuccess(offerList);
            }

            @Override
            public void onNativeAdsFailedToLoad(final int errorCode) {
                // Code -1 yields "error code -1".
                onFail("error code " + errorCode);
            }
        });
    }
}
