/*
 * Base class for one ad network request. A subclass implements load and must finish it by calling
 * onSuccess or onFail. Both log when enabled and then pass a list to the single terminate listener
 * that AdManager installs before loading. That listener has to be set before either callback runs,
 * or the call throws NullPointerException.
 */
package fenrelia.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class AbstractRequest {

    private OnTerminateListener mOnTerminateListener;

    public AbstractRequest(String placementId) {
        this.mPlacementId = placementId;
    }

    /**
     * Package-private: AdManager sets this on each request right before calling load, so it can
     * count terminations and collect ads.
     */
    AbstractRequest setOnTerminateListener(OnTerminateListener onTerminateListener) {
        this.mOnTerminateListener = onTerminateListener;
        return this;
    }

    public interface OnAdClickedListener {
        void onAdClicked(@Nullable AbstractOfferInfo offerInfo);
    }

    public AbstractRequest setOnAdClickedListener(OnAdClickedListener onAdClickedListener) {
        this.onAdClickedListener = onAdClickedListener;
        return this;
    }

    /**
     * AdManager waits for one termination per request, so every load has to end in exactly one
     * onSuccess or onFail.
     */
    public abstract void load(Context context, int maxResults);
    private OnAdClickedListener onAdClickedListener;
    private String mPlacementId;
    private boolean testMode;

    public String getPlacementId() {
        return mPlacementId;
    }



    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    private boolean logEnabled;

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Writes to both logcat and the log file, but only when logging has been enabled through
     * setLogEnabled.
     */
    private void logAdsRetrieved(int size) {
        if (isLogEnabled()) {
            String message = " retrived " + size + " ads";
            Log.i(getClass().getName(), message);
            LogOnFile.log(getClass().getSimpleName(), message);
        }
    }

    private void logError(String message) {
        // The message is wrapped before logging. For example, "timeout" becomes "request failed
        // (timeout)".
        message = "request failed (" + message + ")";

        if (isLogEnabled()) {
            Log.e(this.getClass().getName(), message);
            LogOnFile.log(getClass().getSimpleName(), message);
        }
    }

    public void onSuccess(List<AbstractOfferInfo> retrieved) {
        logAdsRetrieved(retrieved.size());
        mOnTerminateListener.onTerminate(retrieved);
    }

    public void onFail(String errorMessage) {
        logError(errorMessage);
        // A failure is reported as an empty list, so the manager's counters and waterfall move
        // forward exactly as they would after a success that found no ads.
        mOnTerminateListener.onTerminate(new LinkedList<AbstractOfferInfo>());
    }


    public interface OnTerminateListener {
        void onTerminate(@NonNull List<AbstractOfferInfo> offerInfos);
    }
}
