/*
 * FrameLayout that shows a single offer using a layout resource. inflateOfferView is the entry
 * point: it releases the previous offer, inflates the layout into the offer's container, and looks
 * up the child views by id. It then lets the offer bind and register them for clicks, loads images
 * with Picasso, and sets up the sponsored label. A null offer leaves an empty, non-clickable view.
 */
package fenrelia.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

public class AdView extends FrameLayout {

    String TAG = "AdsView";
    private int mLayout;
    /**
     * The offer currently shown. It is null before the first inflate and after inflating a null
     * offer.
     */
    AbstractOfferInfo offerInfo;
    private TextView sponsorized;

    private TextView adBody;
    View coverImage;
    private TextView callToAction;
    private TextView title;
    ImageView icon;
    /**
     * Set after registerViewForInteraction, so the next inflateOfferView can unregister the old
     * offer before replacing it.
     */
    boolean isRegistered;
    AdView.OnAdInfoPressedListener onAdInfoPressedListener;

    public AdView(Context context, int layout) {
        super(context);
        this.mLayout = layout;
    }

    private void createAdView(final int layout) {
        // Clears the previous layout so repeated inflates do not stack views.
        this.removeAllViews();
        ViewGroup containerView = offerInfo != null ? offerInfo.getContainerView(this) : this;

        LayoutInflater.from(getContext()).inflate(layout, containerView);

        // Any of these can be null when the layout lacks that id. Later steps check most of them
        // before use.
        icon = findViewById(R.id.icon);
        title = findViewById(R.id.title);
        adBody = findViewById(R.id.adBody);
        coverImage = findViewById(R.id.coverImage);
        callToAction = findViewById(R.id.callToAction);
        sponsorized = findViewById(R.id.sponsorized);

        if (offerInfo == null) {
            return;
        }
        offerInfo.setUpViews(containerView,icon,title,adBody,coverImage, callToAction, sponsorized);
        TextView debug = findViewById(R.id.adDebug);
        if (debug != null) {
            String circuit = offerInfo.circuit;
            // A null or empty circuit is shown as "Not ads" in the debug label.
            if (circuit == null || circuit.length()<1) {
                circuit = "Not ads";
            }
            debug.setText(circuit);
        }
    }

    /**
     * Applies only to the views found by the last inflate, so it has to be called after
     * inflateOfferView. The button color is applied only when the call-to-action is a
     * RoundedButton.
     */
    public void setColors(int titleTextColor, Typeface titleFont, int bodyTextColor, Typeface bodyFont, int buttonColor) {
        if (title != null) {
            title.setTextColor(titleTextColor);
            title.setTypeface(titleFont);
        }
        if (adBody != null){
            adBody.setTextColor(bodyTextColor);
            adBody.setTypeface(bodyFont);
        }
        if (callToAction instanceof RoundedButton) {

            ((RoundedButton)callToAction).setBackgroundTintColor(buttonColor);
        }
    }

    public void inflateOfferView(@Nullable final AbstractOfferInfo newOfferInfo) {
        // The offer registered before is released before it is replaced.
        if (isRegistered) {
            unregister();
            isRegistered = false;
        }
        offerInfo = newOfferInfo;
        createAdView(mLayout);
        if (newOfferInfo == null) {
            // The empty state expects the layout to contain both title and icon.
            title.setText("");
            icon.setImageBitmap(null);
            this.setClickable(false);
        } else {
            this.setClickable(true);
            title.setText(newOfferInfo.title);
            if (adBody != null) {
                adBody.setText(newOfferInfo.getAdBody());
            }
            if (coverImage != null) {
                String coverImageUrl = newOfferInfo.getCoverImageUrl();
                // Picasso loads the cover only when it is an ImageView and a URL exists. Any other
                // cover view is left to setUpViews.
                if (coverImage instanceof ImageView && coverImageUrl != null) {
                    Picasso.with(getContext()).load(newOfferInfo.getCoverImageUrl())
                            .placeholder(R.drawable.ads_white_frame)
                            .into((ImageView) coverImage);
                }
            }
            if (callToAction != null) {

                // Text is skipped when the RoundedButton already shows an image.
                if (!(callToAction instanceof RoundedButton) || !((RoundedButton)callToAction).hasImage())
                callToAction.setText(newOfferInfo.getCallToActionText());
            }


            Picasso.with(getContext())
                    .load(newOfferInfo.iconUrl)
                    .placeholder(R.drawable.ic_placeholder)
                    .into(icon);

            List<View> clickableViews = getClickableViews();

            // When the layout has a view with id viewToBeRegistered, that view is registered;
            // otherwise the whole AdView is.
            View viewToBeRegistered = findViewById(R.id.viewToBeRegistered);
            if (viewToBeRegistered != null) {
                offerInfo.registerViewForInteraction(viewToBeRegistered, clickableViews);
            } else {
                offerInfo.registerViewForInteraction(AdView.this, clickableViews);
            }
            isRegistered = true;
            // For FAN and ADMOB offers the sponsored label opens the network's ad info page in a
            // browser via ACTION_VIEW and then notifies the info listener. For other networks only
            // its compound drawables are removed. Both branches expect the layout to contain this
            // view.
            if (newOfferInfo.getAdNetwork() == AbstractOfferInfo.FAN || newOfferInfo.getAdNetwork() == AbstractOfferInfo.ADMOB) {
                sponsorized.setVisibility(VISIBLE);
                sponsorized.setClickable(true);
                sponsorized.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "";
                        if (newOfferInfo.getAdNetwork() == AbstractOfferInfo.FAN) {
                            url = "https://m.facebook.com/ads/ad_choices";
                        } else if (newOfferInfo.getAdNetwork() == AbstractOfferInfo.ADMOB) {
                            url = "https://support.google.com/adsense/troubleshooter/1631343";
                        } else {
                            return;
                        }
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
                        if (onAdInfoPressedListener != null) {
                            onAdInfoPressedListener.onAdInfoPressed(offerInfo);
                        }
                    }
                });
            } else {
                sponsorized.setCompoundDrawables(null, null, null, null);
            }
            // Posted so the lookup runs on a later pass of the main loop, after the binding above
            // has finished. The AdChoices view is looked up by a fixed id first, then requested
            // from the offer with the parent view.
            this.post(new Runnable() {
                @Override
                public void run() {
                    // hide the network's own AdChoices view
                    View adChoiceView = findViewById(1195835394);
                    if (adChoiceView == null)
                        adChoiceView = newOfferInfo.getAdChoiceView((ViewGroup)getParent());

                    if (adChoiceView != null) {
                        adChoiceView.setVisibility(GONE);
                    }

                }
            });
        }
    }

    /**
     * Does nothing without an offer. This method leaves isRegistered unchanged.
     */
    public void unregister() {
        if (offerInfo != null)
        offerInfo.unregisterViewForInteraction(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.i(TAG, "onAttachedToWindow: "+this.hashCode());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.i(TAG, "onDetachedFromWindow: "+this.hashCode());
    }

    /**
     * Collects views in the order call-to-action, cover, title, icon, body, skipping any the
     * layout lacks.
     */
    public List<View> getClickableViews() {
        LinkedList<View> clickableViews = new LinkedList<View>();
        View[] clickableViewsArray = {callToAction, coverImage, title, icon, adBody};

        for (View v : clickableViewsArray) {
            if (v != null) {
                clickableViews.add(v);
            }
        }
        return clickableViews;
    }


    public interface OnAdInfoPressedListener {
        void onAdInfoPressed(AbstractOfferInfo offerInfo);
    }

    public void setOnAdInfoPressedListener(AdView.OnAdInfoPressedListener listener) {
        this.onAdInfoPressedListener = listener;
    }

    /**
     * When the view contains a loading indicator, this hides the indicator and shows the
     * call-to-action if one is present. The status argument is ignored.
     */
    static class OnAdsLoaderListenerStatic implements AbstractOfferInfo.OnAdsLoadedListener {

        @Override
        public void onAdsLoaded(View v, int status) {

            if (v.findViewById(R.id.loading) != null) {
                if (v.findViewById(R.id.callToAction) != null) {
                    v.findViewById(R.id.callToAction).setVisibility(View.VISIBLE);
                }
                v.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            }
        }
    }
}
