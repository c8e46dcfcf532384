package fenrelia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fenrelia.ads.sln.SlnOfferInfo;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * One "placement:maxResults" entry per request, in the order the requests loaded.
     */
    private final List<String> loaded = new ArrayList<>();
    private List<AbstractOfferInfo> all;

    /** A source whose request answers at once with the given offers, or fails when there are none. */
    private class Source extends AbstractAdSource {
        final List<AbstractOfferInfo> offers;

        Source(String name, float priority, AbstractOfferInfo... offers) {
            super(name, priority);
            this.offers = List.of(offers);
        }

        @Override
        protected AbstractRequest generateRequest() {
            return new AbstractRequest(getPlacementId()) {
                @Override
                public void load(Context context, int maxResults) {
                    loaded.add(getPlacementId() + ":" + maxResults);
                    // No offers means the request fails, so the waterfall goes on to the next
                    // source.
                    if (offers.isEmpty()) onFail("no fill");
                    else onSuccess(new ArrayList<>(offers));
                }
            };
        }
    }

    private AdManager manager() {
        return new AdManager(RuntimeEnvironment.getApplication()).setOnAdsLoadedListener(new AdManager.OnAdsLoadedListener() {
            @Override
            public void onNewAdLoaded(List<AbstractOfferInfo> ads) {
            }

            @Override
            public void onAllAdsLoaded(List<AbstractOfferInfo> ads) {
                all = new ArrayList<>(ads);
            }
        });
    }

    private static SlnOfferInfo offer(String title) {
        return new SlnOfferInfo("pkg." + title, "", title, "", "http://127.0.0.1/i.png", 0, 1, "");
    }

    /**
     * Priorities 1, 2, 3 run in that order, and the source at −1 is never asked. "empty" asks for
     * 2 and fails. "early" asks for 2 and gets 1. "late" then asks only for the remaining 1.
     */
    @Test
    public void waterfallRunsByPriorityAndSkipsDisabledSources() {
        SlnOfferInfo first = offer("first"), second = offer("second");
        AdManager manager = manager();
        manager.load(new PlacementInfo()
                .addRequestInfo(new Source("late", 3, second))
                .addRequestInfo(new Source("off", -1, offer("off")))
                .addRequestInfo(new Source("empty", 1))
                .addRequestInfo(new Source("early", 2, first)), 2);

        assertEquals(List.of("empty:2", "early:2", "late:1"), loaded);
        assertEquals(List.of(first, second), all);
        assertFalse(manager.isRunning());
    }

    @Test
    public void waterfallStopsOnceAsyncSourcesFilledIt() {
        SlnOfferInfo async = offer("async");
        manager().load(new PlacementInfo()
                .addAsyncRequestInfo(new Source("async", 0, async))
                .addRequestInfo(new Source("sync", 0, offer("sync"))), 1);

        assertEquals(List.of("async:1"), loaded);
        assertEquals(Collections.singletonList(async), all);
        // The very instance the source returned, not a copy that is merely equal.
        assertSame(async, all.get(0));
    }

    @Test
    public void aLoadWithNoNetworkEndsWithNoAdsAndTheNextLoadRuns() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the second load runs with the network back.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        AdManager manager = manager();
        SlnOfferInfo ad = offer("ad");
        manager.load(new PlacementInfo().addRequestInfo(new Source("source", 0, ad)), 1);

        // Without a network no source is asked. The listener still gets an empty list and the
        // manager is free for the next load.
        assertEquals(List.of(), loaded);
        assertEquals(List.of(), all);
        assertFalse(manager.isRunning());

        shadowOf(cm).setActiveNetworkInfo(network);
        manager.load(new PlacementInfo().addRequestInfo(new Source("source", 0, ad)), 1);
        assertEquals(List.of(ad), all);
    }
}
