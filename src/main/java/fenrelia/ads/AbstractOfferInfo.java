/*
 * Represents one ad offer returned by a request: it holds the title, package name, icon URL,
 * payout and circuit, while subclasses supply the network-specific body text, images, view binding
 * and click registration. Offers sort by payout from highest to lowest. guessEquals lets callers
 * spot the same app coming from two sources. AdView reads these members to fill its layout, and
 * AdManager attaches the click listener that callOnClickListener forwards to.
 */
package fenrelia.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class AbstractOfferInfo implements Comparable<AbstractOfferInfo>{

    public String title;
    public static String TAG;
    /**
     * Marks an unknown package name. guessEquals falls back to comparing titles whenever either
     * side holds this value.
     */
    public static final String PACKAGENAME_NOT_AVAILABLE = "";
    public float payout;
    public String circuit;
    @NonNull
    public String packagename = PACKAGENAME_NOT_AVAILABLE;
    public String iconUrl;

    /**
     * Network codes that getAdNetwork() returns. AdView compares the result against FAN and ADMOB.
     */
    public static int SL_ADS = 2, FAN=0, ADMOB=1, APP_LOVIN=3, INMOBI=4, INSTAL=5;

    protected int impressions;
    protected int clicks;
    private long downloadTime;


    public long getDownloadTime() {
        return downloadTime;
    }

    public AbstractOfferInfo(String circuit) {
        this.circuit = circuit;
        impressions=0;
        // Records the construction time, in milliseconds since the epoch, as the download time.
        downloadTime = System.currentTimeMillis();
    }

    public AbstractOfferInfo(String packagename, String appTitle, String iconUrl, String circuit, float payout) {
        this(circuit);
        this.packagename = packagename;
        this.title = appTitle;
        this.iconUrl = iconUrl;
        this.payout = payout;
    }

    /**
     * fetch() only warms Picasso's cache without a target view, so a later load of the same URL
     * into an ImageView can be served from cache. The result is only logged.
     */
    public void preloadIcon(Picasso pic) {
        pic.load(iconUrl).fetch(new Callback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, iconUrl + " preloaded!");
            }

            @Override
            public void onError() {
                Log.d(TAG, iconUrl + " not preloaded! ");
            }
        });

    }

    @Override
    public int compareTo(@NonNull AbstractOfferInfo another) {
        // The arguments are swapped so that a higher payout sorts first. For example, with this
        // payout at 2.0 and another at 0.5, Float.compare(0.5, 2.0) is negative, so this offer
        // comes first.
        return Float.compare(another.payout, payout);
    }

    /**
     * Computed lazily on the first call and then cached, so a title changed afterwards is not
     * reflected. A null title throws NullPointerException here.
     */
    private String normalizedTitle = null;
    public String getNormalizedTitle() {
        if (normalizedTitle == null) {
            // Lowercases the title and then strips every non-word character (anything outside
            // letters, digits and underscore). For example, "Cool App!" becomes "coolapp".
            normalizedTitle = title.toLowerCase().replaceAll("\\W", "");
            Log.d(TAG, String.format("Title '%s', normalized '%s'", title, normalizedTitle));
        }
        return normalizedTitle;
    }

    /**
     * Compares package names when both are known. Otherwise it compares normalized titles, so
     * "My-Game" and "my game" count as equal.
     */
    public boolean guessEquals(AbstractOfferInfo another) {
        if (packagename.equals(PACKAGENAME_NOT_AVAILABLE) || another.packagename.equals(PACKAGENAME_NOT_AVAILABLE)) {
            return another.getNormalizedTitle().equals(getNormalizedTitle());
        } else {
            return another.packagename.equals(packagename);
        }
    }

    public abstract String toString();

    /**
     * By default the AdView itself is the container that AdView inflates the layout into.
     * Subclasses can return a different ViewGroup.
     */
    public ViewGroup getContainerView(AdView adView) {
        return adView;
    }

    public interface OnAdsLoadedListener {
        void onAdsLoaded(View v, int status);
    }

    public abstract String getAdBody();

    public abstract void setUpViews(ViewGroup containerView, ImageView imageView, TextView titleView, TextView adBody, View coverImage, TextView callToAction, TextView sponsorized);

    @Nullable
    public abstract String getCallToActionText();

    @Nullable
    public abstract View getAdChoiceView(View defView);

    @Nullable
    public abstract String getCoverImageUrl();

    public abstract void registerViewForInteraction(View rootView, List<View> clickableViews);

    public abstract void unregisterViewForInteraction(View rootView);

    private AdManager.OnAdClickedListener onAdClickListener;

    public abstract int getAdNetwork();

    public void setOnAdClickListener(AdManager.OnAdClickedListener onAdClickedListener) {
        this.onAdClickListener = onAdClickedListener;
    }

    /**
     * Does nothing when no listener has been set.
     */
    public void callOnClickListener() {
        if (onAdClickListener != null) {
            onAdClickListener.onAdClicked(this);
        }
    }
}
