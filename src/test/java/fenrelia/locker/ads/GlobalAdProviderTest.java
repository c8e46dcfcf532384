package fenrelia.locker.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import fenrelia.ads.AbstractOfferInfo;
import fenrelia.ads.AdView;
import fenrelia.ads.R;
import fenrelia.ads.sln.OfferServer;
import fenrelia.ads.sln.SlnOfferInfo;
import fenrelia.billing.PremiumLicense;
import fenrelia.locker.TestLockScreen;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;

@RunWith(RobolectricTestRunner.class)
public class GlobalAdProviderTest {

    /** The lock screen the ads live on, counting the unlock requests. */
    public static class AdLockScreen extends TestLockScreen {
        /**
         * How many times the ad code asked this lock screen to unlock.
         */
        int unlockRequests;

        @Override
        public void requestUnlock() {
            unlockRequests++;
        }
    }

    /** The WebView that follows an offer's tracking link, which the test plays. */
    @Implements(WebView.class)
    public static class TrackingWebView extends ShadowWebView {
        /**
         * Static so the test can reach the WebView the ad code creates. It holds the latest one to
         * load a URL and is not reset between tests.
         */
        static WebView last;
        @RealObject WebView webView;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            last = webView;
            super.loadUrl(url);
        }
    }

    private AdLockScreen lockScreen;
    private final List<AbstractOfferInfo> released = new ArrayList<>();
    private FrameLayout container;
    private OfferServer server;

    @Before
    public void setUp() throws Exception {
        lockScreen = Robolectric.buildService(AdLockScreen.class).get();
        // buildService(...).get() skips onCreate, so the preferences are set here by hand.
        lockScreen.mCryptoPreferences = new CryptoPreferences(lockScreen);
        // The ad container of the lock screen layout, shown in a window
        container = new FrameLayout(lockScreen);
        // The container needs a window so it is laid out and gets touch events.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(container);
        // The last ad was dismissed longer ago than hoursBeforeNewAd (3)
        Pref.setLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, System.currentTimeMillis() - 4 * 3600 * 1000L);
        // Each test gets a new offer server; tearDown stops it.
        server = new OfferServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
        // The ad queue and the purchases are static, so they are cleared here or the next test
        // would see them.
        AppLovinNativeAdService.clearQueueForTest();
        BillingClient.clearPurchasesForTest();
    }

    /** As SlideToUnlock does it. */
    private void showNativeAd() {
        GlobalAdProvider adsProvider = new GlobalAdProvider(container.getContext(), lockScreen);
        adsProvider.setAdContainer(container);
        adsProvider.showNativeAd();
        // Idling runs the posted ad callbacks before the test looks at the container.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppLovinNativeAd nativeAd(String title) {
        return new AppLovinNativeAd(title, "About " + title, server.url() + "icon.png", null, "Install", "https://example.org/");
    }

    /** An offer of the Facebook network, which shows the ad choices link; it records its releases. */
    private SlnOfferInfo fanOffer(String title) {
        // An anonymous subclass: its network is FAN, and each release is recorded in released
        // before the inherited release runs.
        return new SlnOfferInfo("com." + title, "c1", title, "", server.url() + "icon.png", 0, 1, "") {
            @Override
            public int getAdNetwork() {
                return FAN;
            }

            @Override
            public void unregisterViewForInteraction(View adView) {
                released.add(this);
                super.unregisterViewForInteraction(adView);
            }
        };
    }

    private String text(int id) {
        return ((TextView) container.findViewById(id)).getText().toString();
    }

    /** The ad requests that ended, in order (AdManager logs them in debug mode). */
    private static List<String> requestsEnded() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the lines of ended requests count, and only the tag's simple class name after
            // the last dot is kept. The text must match AdManager's log messages exactly.
            if (item.msg.startsWith("request failed") || item.msg.contains("retrived"))
                requests.add(item.tag.substring(item.tag.lastIndexOf('.') + 1));
        }
        return requests;
    }

    private void touch(int action, float x, long downTime, long time) {
        // Every touch is at y 40 with no meta state; only x and the times vary.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 40, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag to the right from x 20 to x toX, one event every stepMillis. */
    private void drag(float toX, long stepMillis) {
        long t = SystemClock.uptimeMillis();
        // The finger goes through x 20, 60, 70 and toX, one event per stepMillis, so stepMillis
        // sets the drag's speed.
        touch(MotionEvent.ACTION_DOWN, 20, t, t);
        touch(MotionEvent.ACTION_MOVE, 60, t, t + stepMillis);
        touch(MotionEvent.ACTION_MOVE, 70, t, t + 2 * stepMillis);
        touch(MotionEvent.ACTION_MOVE, toX, t, t + 3 * stepMillis);
        touch(MotionEvent.ACTION_UP, toX, t, t + 4 * stepMillis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFirstFillInPriorityOrderIsShown() {
        server.offer("com.offer", "c1", "Offer", 1, "");
        AppLovinNativeAdService.queueNativeAdsForTest(nativeAd("Ad title"));

        showNativeAd();

        // Priorities: instal -1 (off), inmobi 1, fan 2, applovin 3, sln 4
        assertEquals(List.of("InMobiSource$NoFillRequest", "FanAdSource$NoFillRequest", "ApplovinRequest"), requestsEnded());
        // AppLovin filled at priority 3, so the SLN source at 4 never asked the offer server.
        assertEquals(0, server.offerRequests.size());
        assertEquals("Ad title", text(R.id.title));
        assertEquals("About Ad title", text(R.id.adBody));
        assertEquals("Install", text(R.id.callToAction));
        assertEquals("SPONSORED JOS LOCKER", text(R.id.sponsorized));
        assertNotNull(((ImageView) container.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    @Config(shadows = TrackingWebView.class)
    public void anOfferTapUnlocksAndGoesToTheStoreOrReportsTheFailedLink() throws Exception {
        server.offer("com.house", "", "House app", 1, "")
                .offer("com.game", "c7", "Game", 7, server.url() + "track/7");

        showNativeAd();
        // The offers come from the local server, so the test waits until the ad view is added
        // rather than idling once.
        OfferServer.idleUntil(() -> container.getChildCount() > 0);
        assertEquals("Game", text(R.id.title));

        long t = SystemClock.uptimeMillis();
        // A press and release at the same x, 50 ms apart, is a tap: it must ask to unlock exactly
        // once.
        touch(MotionEvent.ACTION_DOWN, 40, t, t);
        touch(MotionEvent.ACTION_UP, 40, t, t + 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lockScreen.unlockRequests);

        // The tracking link never reaches the store: on the timeout the package's store page opens
        // and the failure is reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.game", store.getDataString());
        // The store intent is aimed at the store app's own package.
        assertEquals("com.android.vending", store.getPackage());
        OfferServer.idleUntil(() -> !server.clickFails.isEmpty());
        assertEquals("7", server.clickFails.get(0).get("offerId"));
        // the link that reaches the store later opens it no more
        WebViewClient client = shadowOf(TrackingWebView.last).getWebViewClient();
        client.onPageStarted(TrackingWebView.last, "market://details?id=com.game", null);
        // Once the timeout has opened the store, a late store link opens nothing more.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a second tap: the link reaches the store, whose page then fails to load or goes on
        touch(MotionEvent.ACTION_DOWN, 40, t, t + 7000);
        touch(MotionEvent.ACTION_UP, 40, t, t + 7050);
        shadowOf(Looper.getMainLooper()).idle();
        client = shadowOf(TrackingWebView.last).getWebViewClient();
        client.onPageStarted(TrackingWebView.last, "https://play.google.com/store/apps/details?id=com.game", null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(TrackingWebView.last, -2, "host lookup", "https://play.google.com/store/apps/details?id=com.game");
        client.onPageStarted(TrackingWebView.last, "https://play.google.com/store/apps/details?id=com.game&hl=en", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        // Despite the error and the second page start, the tap opens the store exactly once.
        assertEquals("market://details?id=com.game", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void swipingTheAdRightDismissesItUntilTheHoursPass() {
        AppLovinNativeAdService.queueNativeAdsForTest(nativeAd("First"), nativeAd("Second"));
        showNativeAd();
        View ad = container.getChildAt(0);
        long lastDismissed = Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0);

        // a tap on the wrapper below the ad leaves it
        float y = ((ViewGroup) ad).getChildAt(0).getBottom() + 20;
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
        assertEquals(View.VISIBLE, ad.getVisibility());

        // 90 px in 1.2 s is too slow to dismiss: the ad stays, fully opaque, and the dismiss time
        // is unchanged.
        drag(110, 300);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1f, ad.getAlpha(), 0);
        assertEquals(lastDismissed, Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0));

        // 280 px in 64 ms dismisses the ad and records the time.
        drag(300, 16);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(System.currentTimeMillis() - Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0) < 5000);

        // A fresh provider within the three hours shows no ad.
        container.removeAllViews();
        showNativeAd();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anAdViewShowingAnotherOfferReleasesTheFirst() {
        AdView adView = new AdView(lockScreen, fenrelia.locker.R.layout.adlayout);
        SlnOfferInfo first = fanOffer("First");
        adView.inflateOfferView(first);
        // Showing a second offer releases only the first; the second stays registered.
        adView.inflateOfferView(fanOffer("Second"));

        assertEquals(List.of(first), released);
    }

    @Test
    public void aTapThatTremblesOnTheAdChoicesLinkOpensIt() {
        AdView adView = new AdView(lockScreen, fenrelia.locker.R.layout.adlayout);
        adView.inflateOfferView(fanOffer("Fan"));
        container.addView(adView);
        shadowOf(Looper.getMainLooper()).idle();

        View link = adView.findViewById(R.id.sponsorized);
        int[] ad = new int[2], at = new int[2];
        adView.getLocationInWindow(ad);
        link.getLocationInWindow(at);
        // The link's centre in the ad view's own coordinates, worked out from both window
        // positions.
        float x = at[0] - ad[0] + link.getWidth() / 2f, y = at[1] - ad[1] + link.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        adView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A tremble of 2 px left and 1 px down must still count as a tap on the link.
        adView.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, x - 2, y + 1, 0));
        adView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 2, y + 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://m.facebook.com/ads/ad_choices",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void noAdIsRequestedWithTheRemoveAdsLicence() {
        // Recorded in the billing client's test purchases, which tearDown clears.
        BillingClient.recordPurchaseForTest("fenrelia.inapp.removeads");
        // The settings restore the purchase
        Robolectric.buildActivity(LockPreferences.class).setup();
        assertTrue(PremiumLicense.getLicenseStatus(lockScreen));
        AppLovinNativeAdService.queueNativeAdsForTest(nativeAd("Ad"));

        showNativeAd();

        // No ad source was asked at all, so no request ended.
        assertEquals(List.of(), requestsEnded());
        assertEquals(0, container.getChildCount());
    }
}
