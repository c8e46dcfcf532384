package fenrelia.ads.sln;

import static org.junit.Assert.assertEquals;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenrelia.ads.AbstractOfferInfo;
import fenrelia.ads.AdManager;
import fenrelia.ads.PlacementInfo;
import fenrelia.ads.applovin.ApplovinAdSource;

@RunWith(RobolectricTestRunner.class)
public class SlnRequestTest {
    private OfferServer server;
    private final List<List<AbstractOfferInfo>> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A and C have campaign ids, so they are ads. B and D have empty ones, so they are
        // non-ads.
        server = new OfferServer()
                .offer("com.a", "c1", "A", 1, "")
                .offer("com.b", "", "B", 2, "")
                .offer("com.c", "c3", "C", 3, "")
                .offer("com.d", "", "D", 4, "")
                .start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Drops native ads still queued, so none leak into the next test.
        AppLovinNativeAdService.clearQueueForTest();
    }

    /** Loads the placement and returns the titles of all the ads loaded, once the load ended. */
    private List<String> load(PlacementInfo placement, int count) throws InterruptedException {
        // Only the result that arrives after this call counts.
        final int before = results.size();
        new AdManager(RuntimeEnvironment.getApplication()).setOnAdsLoadedListener(new AdManager.OnAdsLoadedListener() {
            @Override
            public void onNewAdLoaded(List<AbstractOfferInfo> loaded) {
            }

            @Override
            public void onAllAdsLoaded(List<AbstractOfferInfo> all) {
                results.add(new ArrayList<>(all));
            }
        }).load(placement, count);
        OfferServer.idleUntil(() -> results.size() > before);
        List<String> titles = new ArrayList<>();
        for (AbstractOfferInfo offer : results.get(before)) titles.add(offer.title);
        return titles;
    }

    private List<String> loadSln(int mode, int count) throws InterruptedException {
        return load(new PlacementInfo().addRequestInfo(new SlnAdSource("games", mode, 0)), count);
    }

    @Test
    public void keepsToTheModeAndTheCount() throws Exception {
        // Only ads with count 5 gives just the two ads, A and C. Non-ads with count 1 gives B, the
        // first of B and D. Mixed with count 3 gives the first three in served order.
        assertEquals(List.of("A", "C"), loadSln(SlnAdSource.MODE_ONLY_ADS, 5));
        assertEquals(List.of("B"), loadSln(SlnAdSource.MODE_ONLY_NOT_ADS, 1));
        assertEquals(List.of("A", "B", "C"), loadSln(SlnAdSource.MODE_MIXED, 3));
        // The first request carries the placement, mode and count as they were asked.
        assertEquals("placement=games&mode=1&count=5", server.offerRequests.get(0));
    }

    @Test
    public void aFailedRequestMovesOnToTheNextSource() throws Exception {
        // Every offer answer fails.
        server.status = 500;
        AppLovinNativeAdService.queueNativeAdsForTest(new AppLovinNativeAd("Next", "", "", null, "Get", "http://127.0.0.1/"));

        assertEquals(List.of("Next"), load(new PlacementInfo()
                .addRequestInfo(new SlnAdSource("games", SlnAdSource.MODE_MIXED, 0))
                .addRequestInfo(new ApplovinAdSource("main", 1)), 1));
        // The failed request was not retried.
        assertEquals(1, server.offerRequests.size());
        // the failed request ended once: the load ended once
        OfferServer.idleUntil(() -> true);
        assertEquals(1, results.size());
    }
}
