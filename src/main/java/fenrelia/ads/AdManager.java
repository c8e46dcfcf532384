/*
 * Runs one ad load for a placement. All async requests start at once, while sync requests run one
 * after another as a waterfall until enough ads are collected. Every result lands in the shared
 * mRetrieved list. The async start and termination counters, together with syncRequestsTerminated,
 * decide when onAllAdsLoaded fires, and isRunning blocks overlapping loads. setOnAdsLoadedListener
 * must be called before load, because both completion paths call the listener without a null
 * check.
 */
package fenrelia.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.util.LinkedList;
import java.util.List;

public class AdManager {

    final static String TAG = "AdManager";
    /**
     * Static, so it is shared by every manager. Its value is copied into each request's log flag
     * when that request starts.
     */
    public static boolean LOG_DEBUG = false;

    private int asyncRequestStarted;
    private int asyncRequestTerminated;
    private Context mContext;
    private List<AbstractRequest> abstractAsyncRequests;
    private List<AbstractRequest> abstractRequests;
    private List<AbstractOfferInfo> mRetrieved = new LinkedList<>();
    private boolean enableTestMode;
    private OnAdsLoadedListener mOnAdsLoadedListener;
    private OnAdClickedListener onAdClickedListener;

    public AdManager(Context context) {
        this.mContext = context;
    }

    private boolean isRunning;
    private boolean syncRequestsTerminated;

    private long lastStartTime = 0;

    @WorkerThread
    public void load(PlacementInfo placementInfo, final int maxResults) {
        // A click listener is only accepted when a single ad is requested; otherwise a
        // RuntimeException is thrown before any state changes.
        if (maxResults > 1 && onAdClickedListener != null) {
            throw new RuntimeException("FAN doesn't support onAdClickListener when requiring more then one ad");
        }
        // A call made while a load is running returns silently. The exception is when 600000 ms
        // (10 minutes) have passed since the last start; the old load is then treated as stale and
        // a new one begins. For example, a load started 3 minutes ago makes this call a no-op.
        synchronized (this) {
            if (isRunning && System.currentTimeMillis() - lastStartTime < 1000 * 60 * 10) {
                return;
            } else {
                isRunning = true;
                lastStartTime = System.currentTimeMillis();
            }
        }

        // With no active network the load ends at once with no ads.
        if (isConnectedToANetwork(mContext)) {
            mRetrieved.clear();
            asyncRequestStarted = 0;
            asyncRequestTerminated = 0;
            syncRequestsTerminated = false;
            abstractAsyncRequests = placementInfo.getAbstractAsyncRequest();
            abstractRequests = placementInfo.getAbstractRequest();
            if (LOG_DEBUG)
                LogOnFile.log(TAG, "load started. " + abstractAsyncRequests.size() + " async, " + abstractRequests.size() + " sync");

            // Async requests start first. If the waterfall ran first with an empty sync list, it
            // would mark the sync side done and find 0 == 0 async requests, firing onAllAdsLoaded
            // before any async request began.
            executeAsync(abstractAsyncRequests, maxResults);
            executeWaterfall(maxResults);

        } else {
            // Without a network the listener receives an empty list at once, and onNewAdLoaded is
            // never called.
            mRetrieved.clear();
            isRunning = false;
            mOnAdsLoadedListener.onAllAdsLoaded(mRetrieved);
        }
    }

    /**
     * Fires once every async request has terminated and the waterfall has ended. The listener
     * receives mRetrieved itself, which the next load clears.
     */
    private void checkIfAllRequestsTerminated() {
        if (asyncRequestStarted == asyncRequestTerminated && syncRequestsTerminated) {
            abstractAsyncRequests.clear();
            abstractRequests.clear();
            isRunning = false;
            if (LOG_DEBUG)
                LogOnFile.log(TAG, "load terminated. " + mRetrieved.size() + " ads retrived");
            mOnAdsLoadedListener.onAllAdsLoaded(mRetrieved);

        }
    }

    public interface OnAdsLoadedListener {
        // called every time a new ad is loaded
        void onNewAdLoaded(List<AbstractOfferInfo> loaded);

        // called when idle
        void onAllAdsLoaded(List<AbstractOfferInfo> all);
    }

    public AdManager setOnAdsLoadedListener(OnAdsLoadedListener onAdsLoadedListener) {
        this.mOnAdsLoadedListener = onAdsLoadedListener;
        return this;
    }

    public interface OnAdClickedListener {
        void onAdClicked(AbstractOfferInfo offerInfo);
    }




    public AdManager setOnAdClickedListener(OnAdClickedListener onAdClickedListener) {
        this.onAdClickedListener = onAdClickedListener;
        return this;
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void executeAsync(List<AbstractRequest> abstractAsyncRequests, int maxResults) {
        for (AbstractRequest abstractRequest : abstractAsyncRequests) {
            // Counted before load, so the started and terminated counts match only after every
            // started request has ended.
            asyncRequestStarted++;
            abstractRequest.setLogEnabled(LOG_DEBUG);
            abstractRequest.setOnTerminateListener(new AbstractRequest.OnTerminateListener() {
                @Override
                public void onTerminate(@NonNull List<AbstractOfferInfo> adsLoaded) {
                    // Async ads join the pool without a click listener and without an
                    // onNewAdLoaded call. They reach callers only through onAllAdsLoaded.
                    mRetrieved.addAll(adsLoaded);
                    asyncRequestTerminated++;
                    checkIfAllRequestsTerminated();
                }
            });
            abstractRequest.setTestMode(enableTestMode);
            abstractRequest.load(mContext, maxResults);
        }
    }

    public void setTest(boolean testMode) {
        this.enableTestMode = testMode;
    }

    public static void setDebug(boolean debug) {
        LOG_DEBUG = debug;
    }


    /**
     * @return true if executing requests
     */
    private boolean executeWaterfall(final int maxResults) {

        final AbstractRequest request;
        // Async ads also count toward maxResults. The waterfall stops when the sync list runs out
        // or the pool is full.
        if (abstractRequests.size() > 0 && mRetrieved.size() < maxResults) {

            request = abstractRequests.get(0);
            request.setTestMode(enableTestMode);
            request.setLogEnabled(LOG_DEBUG);

            request.setOnTerminateListener(new AbstractRequest.OnTerminateListener() {
                @Override
                public void onTerminate(@NonNull List<AbstractOfferInfo> offerInfoList) {

                    for (AbstractOfferInfo offerInfo : offerInfoList) {
                        offerInfo.setOnAdClickListener(onAdClickedListener);
                    }
                    mRetrieved.addAll(offerInfoList);
                    mOnAdsLoadedListener.onNewAdLoaded(offerInfoList);

                    // Removes the finished head and recurses, so the next call takes the next
                    // request in priority order.
                    abstractRequests.remove(request);
                    executeWaterfall(maxResults);
                }
            });


            // Asks only for the missing number of ads. For example, with maxResults 3 and 2 ads
            // collected, the request is asked for 1.
            request.load(mContext, maxResults - mRetrieved.size());

            return true;

        } else {
            // The waterfall has ended, either because no requests are left or because enough ads
            // were collected, so the sync side is marked done.
            syncRequestsTerminated = true;
            checkIfAllRequestsTerminated();
            return false;
        }


    }

    /**
     * Returns true when the system reports any active network. It returns false when that network
     * info or the ConnectivityManager is null.
     */
    private boolean isConnectedToANetwork(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            isConnected = (ni != null);
        }

        return isConnected;
    }
}
