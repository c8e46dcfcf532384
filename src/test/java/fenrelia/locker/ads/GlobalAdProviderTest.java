package fenrelia.locker.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowLog;

import fenrelia.ads.R;
import fenrelia.ads.sln.OfferServer;
import fenrelia.billing.PremiumLicense;
import fenrelia.locker.TestLockScreen;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;

@RunWith(RobolectricTestRunner.class)
public class GlobalAdProviderTest {

    /** The lock screen the ads live on, counting the unlock requests. */
    public static class AdLockScreen extends TestLockScreen {
        int unlockRequests;

        @Override
        public void requestUnlock() {
            unlockRequests++;
        }
    }

    private AdLockScreen lockScreen;
    private FrameLayout container;
    private OfferServer server;

    @Before
    public void setUp() throws Exception {
        lockScreen = Robolectric.buildService(AdLockScreen.class).get();
        lockScreen.mCryptoPreferences = new CryptoPreferences(lockScreen);
        // The ad container of the lock screen layout, shown in a window
        container = new FrameLayout(lockScreen);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(container);
        // The last ad was dismissed longer ago than hoursBeforeNewAd (3)
        Pref.setLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, System.currentTimeMillis() - 4 * 3600 * 1000L);
        server = new OfferServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
        AppLovinNativeAdService.clearQueueForTest();
        BillingClient.clearPurchasesForTest();
    }

    /** As SlideToUnlock does it. */
    private void showNativeAd() {
        GlobalAdProvider adsProvider = new GlobalAdProvider(container.getContext(), lockScreen);
        adsProvider.setSetAdContainer(container);
        adsProvider.showNativeAd();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AppLovinNativeAd nativeAd(String title) {
        return new AppLovinNativeAd(title, "About " + title, server.url() + "icon.png", null, "Install", "https://example.org/");
    }

    private String text(int id) {
        return ((TextView) container.findViewById(id)).getText().toString();
    }

    /** The ad requests that ended, in order (AdManager logs them in debug mode). */
    private static List<String> requestsEnded() {
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("request failed") || item.msg.contains("retrived"))
                requests.add(item.tag.substring(item.tag.lastIndexOf('.') + 1));
        }
        return requests;
    }

    private void touch(int action, float x, long downTime, long time) {
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, 40, 0);
        container.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A drag to the right from x 20 to x toX, one event every stepMillis. */
    private void drag(float toX, long stepMillis) {
        long t = SystemClock.uptimeMillis();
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
        assertEquals(0, server.offerRequests.size());
        assertEquals("Ad title", text(R.id.title));
        assertEquals("About Ad title", text(R.id.adBody));
        assertEquals("Install", text(R.id.callToAction));
        assertEquals("SPONSORED JOS LOCKER", text(R.id.sponsorized));
        assertNotNull(((ImageView) container.findViewById(R.id.icon)).getDrawable());
    }

    @Test
    public void anOfferTapUnlocksAndGoesToTheStoreOrReportsTheFailedLink() throws Exception {
        server.offer("com.house", "", "House app", 1, "")
                .offer("com.game", "c7", "Game", 7, server.url() + "track/7");

        showNativeAd();
        OfferServer.idleUntil(() -> container.getChildCount() > 0);
        assertEquals("Game", text(R.id.title));

        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 40, t, t);
        touch(MotionEvent.ACTION_UP, 40, t, t + 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lockScreen.unlockRequests);

        // The tracking link never reaches the store: on the timeout the package's store page opens
        // and the failure is reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.game", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        OfferServer.idleUntil(() -> !server.clickFails.isEmpty());
        assertEquals("7", server.clickFails.get(0).get("offerId"));
    }

    @Test
    public void swipingTheAdRightDismissesItUntilTheHoursPass() {
        AppLovinNativeAdService.queueNativeAdsForTest(nativeAd("First"), nativeAd("Second"));
        showNativeAd();
        View ad = container.getChildAt(0);
        long lastDismissed = Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0);

        drag(110, 300);
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(1f, ad.getAlpha(), 0);
        assertEquals(lastDismissed, Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0));

        drag(300, 16);
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue(System.currentTimeMillis() - Pref.getLong(lockScreen, GlobalAdProvider.LAST_AD_DISMISSED, 0) < 5000);

        container.removeAllViews();
        showNativeAd();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void noAdIsRequestedWithTheRemoveAdsLicence() {
        BillingClient.recordPurchaseForTest("fenrelia.inapp.removeads");
        // The settings restore the purchase
        Robolectric.buildActivity(LockPreferences.class).setup();
        assertTrue(PremiumLicense.getLicenseStatus(lockScreen));
        AppLovinNativeAdService.queueNativeAdsForTest(nativeAd("Ad"));

        showNativeAd();

        assertEquals(List.of(), requestsEnded());
        assertEquals(0, container.getChildCount());
    }
}
