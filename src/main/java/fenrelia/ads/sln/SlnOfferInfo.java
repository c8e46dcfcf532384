/*
 * Holds one offer's store data and binds an ad view to it. Each registration counts an impression
 * and sends the holder's taps to a new SlnCallback, which uses offerId and downloadLink to reach
 * the Play Store. The other overrides return fixed values: description as the body, a "Download"
 * call to action, and no cover image or choice view.
 */
package fenrelia.ads.sln;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.ads.AbstractOfferInfo;

import java.util.List;

public class SlnOfferInfo extends AbstractOfferInfo {
    public String description;
    /**
     * Package-private so SlnCallback can read them; offerId 0 or an empty downloadLink sends
     * clicks straight to a package store link.
     */
    long offerId;
    String downloadLink;

    // Hides the inherited static TAG for this subclass's log lines.
    static final String TAG = "SlOfferInfo";

    public SlnOfferInfo(@NonNull String packagename,
                        @NonNull String campaignId,
                        @NonNull String title,
                        String description,
                        @NonNull String iconUrl,
                        float rate,
                        long offerId,
                        @NonNull String downloadLink) {
        super(packagename, title, iconUrl, campaignId, rate);
        this.description = description;
        this.circuit = campaignId;
        // Only a non-empty campaign id sets payout to rate plus 0.01, so rate 0.5 gives 0.51;
        // otherwise payout is left unchanged.
        if (!campaignId.isEmpty())
          this.payout = 0.01f + rate;
        this.offerId = offerId;
        this.downloadLink = downloadLink;
    }

    @Override
    public void registerViewForInteraction(View holder, List<View> clickableViews) {
        impressions++;
        Log.d(TAG, this + " impressions:" + impressions);

        // The children are made non-clickable so taps reach the holder's listener.
        if (holder instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) holder).getChildCount(); i++) {
                ((ViewGroup) holder).getChildAt(i).setClickable(false);
            }
        }
        holder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks++;
                callOnClickListener();
                // Each tap gets its own SlnCallback, with its own timeout and flags.
                new SlnCallback().doSLAdsCallback(SlnOfferInfo.this, v);
            }
        });
    }

    @Override
    public void unregisterViewForInteraction(View adView) {
        adView.setOnClickListener(null);
    }

    @Override
    public String getAdBody() {
        return this.description;
    }

    @Override
    public int getAdNetwork() {
        return SL_ADS;
    }

    @Nullable
    @Override
    public String getCoverImageUrl() {
        return null;
    }

    @Nullable
    @Override
    public String getCallToActionText() {
        return "Download";
    }

    @Nullable
    @Override
    public View getAdChoiceView(View holder) {
        return null;
    }

    @Override
    public void setUpViews(ViewGroup holder, ImageView icon, TextView title, TextView adBody, View coverImage, TextView callToAction, TextView sponsorized) {

    }

    @Override
    public String toString() {
        // %f prints six decimals, so a payout of 0.51 shows as 0.510000.
        return String.format("SL_ADS(%s):  %s %s %f", circuit, packagename, title, payout);
    }
}
