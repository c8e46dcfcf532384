/*
 * Stand-in for this app's Facebook Audience Network ad source (FanAdSource, in the ad module that
 * is not part of this project), with only the members GlobalAdProvider calls. There is no Audience
 * Network SDK here: its requests report no fill, so the waterfall moves on to the next source.
 */
package fenrelia.ads.fb;

import android.content.Context;

import fenrelia.ads.AbstractAdSource;
import fenrelia.ads.AbstractRequest;

public class FanAdSource extends AbstractAdSource {

    public FanAdSource(String placementId, float priority) {
        super(placementId, priority);
    }

    @Override
    protected AbstractRequest generateRequest() {
        return new NoFillRequest(getPlacementId());
    }

    static class NoFillRequest extends AbstractRequest {
        NoFillRequest(String placementId) {
            super(placementId);
        }

        @Override
        public void load(Context context, int maxResults) {
            onFail("no fill");
        }
    }
}
