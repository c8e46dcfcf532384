/*
 * Wraps one loaded AppLovin native ad as an offer. The constructor copies the title and icon URL
 * into inherited fields. The cover image, body and call-to-action getters read the wrapped ad on
 * each call. Registering a view records an impression and makes that view open the ad's click
 * target.
 */
package fenrelia.ads.applovin;

import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.nativeAds.AppLovinNativeAd;

import fenrelia.ads.AbstractOfferInfo;

import java.util.List;

public class ApplovinOfferInfo extends AbstractOfferInfo {
    private static final String APP_LOVIN_NATIVE = "appLovinNative";
    private AppLovinNativeAd nativeAd;

    ApplovinOfferInfo(AppLovinNativeAd nativeAd) {
        super(APP_LOVIN_NATIVE);
        this.nativeAd = nativeAd;
        title = nativeAd.getTitle();
        iconUrl = nativeAd.getIconUrl();
        // Every AppLovin offer gets the same fixed payout; it is not read from the ad.
        payout = 3f;
    }

    @Override
    public int getAdNetwork() {
        return AbstractOfferInfo.APP_LOVIN;
    }

    @Override
    public void setUpViews(ViewGroup containerView, ImageView iconView, TextView titleView,
                           TextView adBodyView, View coverImageView, TextView callToActionView,
                           TextView sponsorizedView) {
    }

    @Nullable
    @Override
    public String getCoverImageUrl() {
        return nativeAd.getImageUrl();
    }

    @Override
    public String getAdBody() {
        return nativeAd.getDescriptionText();
    }

    @Nullable
    @Override
    public String getCallToActionText() {
        return nativeAd.getCtaText();
    }

    @Nullable
    @Override
    public View getAdChoiceView(View defView) {
        // No AdChoices view is offered; the default view passed in is ignored.
        return null;
    }

    @Override
    public void registerViewForInteraction(View viewToBeRegistered, List<View> clickableViews) {
        // The impression is recorded at registration, before any click; only viewToBeRegistered
        // gets the listener.
        nativeAd.trackImpression();
        viewToBeRegistered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the target with the clicked view's context, then runs the inherited click
                // callback.
                nativeAd.launchClickTarget(v.getContext());
                callOnClickListener();
            }
        });
    }

    /**
     * Removes the click listener set above.
     */
    @Override
    public void unregisterViewForInteraction(View viewToBeRegistered) {
        viewToBeRegistered.setOnClickListener(null);
    }

    @Override
    public String toString() {
        // %f prints the payout as 3.000000; packagename is inherited and not set here.
        return String.format("APPLOVIN:  %s %s %f", packagename, title, payout);
    }
}
