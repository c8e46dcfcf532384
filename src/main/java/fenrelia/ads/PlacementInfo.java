/*
 * Holds the ad sources of one placement in two lists: one for the waterfall and one for async
 * requests. Each getter sorts its list by ascending priority and creates a fresh request for every
 * source with a non-negative priority. AdManager calls both getters on each load.
 */
package fenrelia.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PlacementInfo {

    private List<AbstractAdSource> abstractAdSources = new ArrayList<>();
    private List<AbstractAdSource> abstractAsyncAdSources = new ArrayList<>();

    public PlacementInfo addRequestInfo(AbstractAdSource abstractAdSource) {
        abstractAdSources.add(abstractAdSource);
        return this;
    }

    public PlacementInfo addAsyncRequestInfo(AbstractAdSource abstractAdSource) {
        abstractAsyncAdSources.add(abstractAdSource);
        return this;
    }


    List<AbstractRequest> getAbstractRequest() {
        // Sorts the stored list itself; tied sources keep the random order they drew.
        Collections.sort(abstractAdSources);

        List<AbstractRequest> abstractRequests = new LinkedList<>();
        for (AbstractAdSource abstractAdSource :
                abstractAdSources){


            // A negative priority disables a source. For example, priorities 2, 0.5 and -1 produce
            // requests for 0.5 and then 2, and -1 is skipped.
            if (abstractAdSource.getPriority() >= 0)
                abstractRequests.add(abstractAdSource.generateRequest());
        }
        return abstractRequests;
    }

    List<AbstractRequest> getAbstractAsyncRequest() {
        // Same sorting and filtering as the waterfall list. Here the order only sets which request
        // starts first.
        Collections.sort(abstractAsyncAdSources);
        List<AbstractRequest> abstractRequests = new LinkedList<>();
        for (AbstractAdSource abstractAdSource :
                abstractAsyncAdSources){


            if (abstractAdSource.getPriority() >= 0)
                abstractRequests.add(abstractAdSource.generateRequest());
        }
        return abstractRequests;
    }

}
