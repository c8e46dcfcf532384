/*
 * Stand-in for this app's Instal ad source (InstalAdSource, in the ad module that is not part of this
 * project), with only the members GlobalAdProvider calls. There is no Instal SDK here: its
 * requests report no fill, so the waterfall moves on to the next source.
 */
package fenrelia.ads.instal;

import android.content.Context;

import fenrelia.ads.AbstractAdSource;
import fenrelia.ads.AbstractRequest;

public class InstalAdSource extends AbstractAdSource {

    public InstalAdSource(String placementId, float priority) {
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
