package fenrelia.ads;

import android.support.annotation.NonNull;

/**
 * Sources are ordered by ascending priority; equal priorities get a random order so no source with
 * a tied priority is always tried first.
 */
public abstract class AbstractAdSource implements Comparable<AbstractAdSource> {
    private String mPlacementId;
    private float mPriority;
    private final double mTieBreak = Math.random();

    public AbstractAdSource(String placementId, float priority) {
        this.mPlacementId = placementId;
        this.mPriority = priority;
    }

    @Override
    public int compareTo(@NonNull AbstractAdSource o) {
        int c = Float.compare(mPriority, o.mPriority);
        if (c == 0) {
            // Each source draws its place among tied sources once, so the order stays consistent
            // within a sort and still differs between runs.
            return Double.compare(mTieBreak, o.mTieBreak);
        } else {
            return c;
        }
    }

    protected String getPlacementId() {
        return mPlacementId;
    }

    public float getPriority() {
        return mPriority;
    }

    protected abstract AbstractRequest generateRequest();
}
