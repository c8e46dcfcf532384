/*
 * Plugs AppLovin into the ad source framework; each generated request is an ApplovinRequest for
 * this source's placement id.
 */
package fenrelia.ads.applovin;

import android.support.annotation.Nullable;

import fenrelia.ads.AbstractAdSource;
import fenrelia.ads.AbstractRequest;

public class ApplovinAdSource extends AbstractAdSource {

    public ApplovinAdSource(@Nullable String adUnitId, float priority) {
        super(adUnitId, priority);
    }

    @Override
    protected AbstractRequest generateRequest() {
        return new ApplovinRequest(getPlacementId());
    }

}
