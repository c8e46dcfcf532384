/*
 * Ad source that keeps an offer mode beside the placement id and priority, and builds each request
 * as a SlnRequest carrying both.
 */
package fenrelia.ads.sln;

import fenrelia.ads.AbstractAdSource;
import fenrelia.ads.AbstractRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SlnAdSource extends AbstractAdSource {
    @Retention(RetentionPolicy.SOURCE)
    public @interface Mode {
    }

    public static final int MODE_ONLY_ADS = 1;
    public static final int MODE_MIXED = 2;
    public static final int MODE_ONLY_NOT_ADS = 3;

    @Mode
    private int mode;

    public SlnAdSource(String placementId, @Mode int mode, float priority) {
        super(placementId, priority);
        this.mode = mode;
    }

    @Override
    protected AbstractRequest generateRequest() {
        return new SlnRequest(mode, getPlacementId());
    }
}
