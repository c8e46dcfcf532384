/*
 * Decides whether an ad may appear from the license, the premium flag, Firebase Remote Config
 * values and the time since the last swipe-dismissal. When allowed, it requests an ad from several
 * networks ranked by remote priorities. The first ad returned is wrapped in an
 * ExtendedLinearLayout and added to the container. The constructor runs init, which loads the
 * dismissal time and config, and setAdContainer must be called before an ad arrives, because the
 * load callback adds to that container.
 */
package fenrelia.locker.ads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import fenrelia.ads.AbstractOfferInfo;
import fenrelia.ads.AdManager;
import fenrelia.ads.AdView;
import fenrelia.ads.PlacementInfo;
import fenrelia.ads.RoundedButton;
import fenrelia.ads.applovin.ApplovinAdSource;
import fenrelia.ads.fb.FanAdSource;
import fenrelia.ads.inmobi.InMobiSource;
import fenrelia.ads.instal.InstalAdSource;
import fenrelia.ads.sln.SlnAdSource;
import fenrelia.billing.PremiumLicense;
import fenrelia.locker.LaunchActivity;
import fenrelia.locker.LockScreen;
import fenrelia.locker.R;
import fenrelia.locker.preferences.Pref;

import java.util.List;

public class GlobalAdProvider {

	/**
	 * Network names; getAdNetworkPriority prefixes each with "priority_" to form a Remote Config
	 * key.
	 */
	private static final String KEY_ADMOB = "admob";
	private static final String KEY_INSTAL = "instal";
	private static final String KEY_FAN = "fan";
	private static final String KEY_INMOBI = "inmobi";
	private static final String KEY_APPLOVIN = "applovin";
	private static final String KEY_SLN = "sln";

	private static final String HOURS_BEFORE_NEW_ADS = "hoursBeforeNewAd";
	private static final String SHOW_ADS_TO_SL_PRO_USERS = "showToSLProUsers";
	private static final String ALTERNATIVE_ADS_PLACEMENT = "altAdPlacement";

	private static final boolean ADS_ALWAYS_VISIBLE_ON_DEBUG = true;

	protected final String TAG = getClass().getSimpleName();
	private FirebaseRemoteConfig mFirebaseRemoteConfig;
	private AdManager adManager;
	/**
	 * Milliseconds since the epoch, read from preferences only in init.
	 */
	private long lastAdDismissed;
	/**
	 * Preference key shared with ExtendedLinearLayout, which writes it when an ad is dismissed.
	 */
	static String LAST_AD_DISMISSED = "lastAdDismissed";
	protected Context mContext;
	private ViewGroup adContainer;
	private LockScreen mainlockScreen;
    private long hoursBeforeNewAd;
    private boolean showAdsToSLProUsers;


	public GlobalAdProvider(@NonNull Context mContext, LockScreen mainlockScreen) {
		this.mContext = mContext;
		this.mainlockScreen = mainlockScreen;

		init();
	}

	@CallSuper
	void init() {
		lastAdDismissed = Pref.getLong(mContext, LAST_AD_DISMISSED, 0);
		// Zero means nothing is stored yet. Storing the current time makes the first ad wait a
		// full hoursBeforeNewAd after first use.
		if (lastAdDismissed == 0) {
			lastAdDismissed = System.currentTimeMillis();
			Pref.setLong(mContext, LAST_AD_DISMISSED, lastAdDismissed);
		}

		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
		// Cache expiry of 12 hours in seconds (43200). The fetch is asynchronous and activated on
		// success, so the two reads below see whatever config was already active, falling back to
		// the XML defaults.
		Task<Void> t = mFirebaseRemoteConfig.fetch(12 * 60 * 60);
		t.addOnSuccessListener(new OnSuccessListener<Void>() {
			@Override
			public void onSuccess(Void aVoid) {
				mFirebaseRemoteConfig.activateFetched();
			}
		});

		hoursBeforeNewAd = mFirebaseRemoteConfig.getLong(HOURS_BEFORE_NEW_ADS);
		showAdsToSLProUsers = mFirebaseRemoteConfig.getBoolean(SHOW_ADS_TO_SL_PRO_USERS);
	}



	/**
	 * Does nothing unless shouldShowAds allows it. On success it adds one swipe-dismissable ad to
	 * the container set through setAdContainer.
	 */
	public void showNativeAd() {

		if (shouldShowAds()) {
            final String fanPlacement = mContext.getString(R.string.fan_main_placement);
            final long fanPriority = getAdNetworkPriority(KEY_FAN);
            getAdNetworkPriority(KEY_ADMOB);
            final long applovinPriority = getAdNetworkPriority(KEY_APPLOVIN);
            final long slnPriority = getAdNetworkPriority(KEY_SLN);
            final long inmobiPriority = getAdNetworkPriority(KEY_INMOBI);
            final long instalPriority = getAdNetworkPriority(KEY_INSTAL);

			PlacementInfo placementInfo = new PlacementInfo();
            placementInfo.addRequestInfo(new InMobiSource(mContext.getResources().getString(R.string.inmobi_placement_id), inmobiPriority));
            placementInfo.addRequestInfo(new FanAdSource(fanPlacement, fanPriority));
            placementInfo.addRequestInfo(new ApplovinAdSource("main", applovinPriority));
            placementInfo.addRequestInfo(new SlnAdSource("games", SlnAdSource.MODE_ONLY_ADS, slnPriority));
            placementInfo.addRequestInfo(new InstalAdSource("5137", instalPriority));

			Context context;
			// The launch activity is preferred as the AdManager context when one exists; otherwise
			// the provider's own context is used.
			if (LaunchActivity.get() != null) {
				context = LaunchActivity.get();
			} else {
				context = mContext;
			}

			if (context != null) {
				adManager = new AdManager(context);
				AdManager.setDebug(ADS_ALWAYS_VISIBLE_ON_DEBUG);
				adManager.setOnAdClickedListener(new AdManager.OnAdClickedListener() {
					@Override
					public void onAdClicked(AbstractOfferInfo offerInfo) {
						mainlockScreen.requestUnlock();
					}
				});
				adManager.setOnAdsLoadedListener(new AdManager.OnAdsLoadedListener() {
					@Override
					public void onNewAdLoaded(final List<AbstractOfferInfo> currentAdList) {

						Runnable runnableUiThread = new Runnable() {
							@Override
							public void run() {
								// An empty list only logs "No fill"; only the first ad in the list
								// is shown.
								if (currentAdList.size() > 0) {
									AdView adView = new AdView(mContext, R.layout.adlayout);
									ExtendedLinearLayout mainLayout = new ExtendedLinearLayout(mContext, adView);

									adView.setOnAdInfoPressedListener(new AdView.OnAdInfoPressedListener() {
										@Override
										public void onAdInfoPressed(final AbstractOfferInfo info) {
											mainlockScreen.requestUnlock();
										}
									});
									adView.inflateOfferView(currentAdList.get(0));

									View ctaButton = adView.findViewById(R.id.callToAction);
									// The call-to-action button is tinted with the stored vibrant
									// color when the layout contains a RoundedButton with that id.
									if (ctaButton != null && ctaButton instanceof RoundedButton) {
										((RoundedButton) ctaButton).setBackgroundTintColor(getAverageColor());
									}

									mainLayout.addView(adView, 0);
									getAdContainer().addView(mainLayout);
									Log.w(TAG, "Ad Serverd by " + currentAdList.get(0).circuit);
								} else {
									Log.w(TAG, "No fill");
								}
							}
						};

						// The view work is posted to the UI thread through the activity. Without
						// an activity it runs directly on the callback's thread.
						Activity activity = LaunchActivity.get();
						if (activity != null) {
							activity.runOnUiThread(runnableUiThread);
						} else {
							runnableUiThread.run();
							Log.w(TAG, "Can't invoke onNewAdLoaded on main thread");
						}
					}

					@Override
					public void onAllAdsLoaded(List<AbstractOfferInfo> ads) {

					}
				}).load(placementInfo, 1);

			}
		}
	}

	/**
	 * Ads are shown only to users without a license whose delay has elapsed; premium users see
	 * them only if the remote flag allows. For example, with hoursBeforeNewAd 24, a dismissal 30
	 * hours ago gives 108,000,000 ms, which is at least 86,400,000 ms, so the check passes.
	 */
	public boolean shouldShowAds() {
		if (!PremiumLicense.getLicenseStatus(mainlockScreen)) {
            long delay = System.currentTimeMillis() - lastAdDismissed;

            if (delay >= hoursBeforeNewAd * 60 * 60 * 1000) {
                boolean commentedToAddControl = mainlockScreen.mCryptoPreferences.isPremium();
                if (!commentedToAddControl || showAdsToSLProUsers) {
                    return true;
                }
			}
		}
		return false;
	}

	public ViewGroup getAdContainer() {
		return adContainer;
	}

	public void setAdContainer(ViewGroup adContainer) {
		this.adContainer = adContainer;
	}

	/**
	 * Returns the stored vibrant light color from preferences rather than computing an average.
	 */
	public int getAverageColor() {
		return Pref.getInt(mContext, Pref.KEY_VIBRANT_LIGHT_COLOR, Pref.DEF_VIBRANT_LIGHT_COLOR);
	}

	/**
	 * Returns 100 while mFirebaseRemoteConfig is unset; otherwise returns the remote value for a
	 * key such as "priority_fan".
	 */
	public long getAdNetworkPriority(String adnetwork) {
        if (mFirebaseRemoteConfig == null)
            return 100;
        return mFirebaseRemoteConfig.getLong("priority_" + adnetwork);
	}

	public void unregisterView() {

	}
}
