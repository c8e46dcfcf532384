package fenrelia.ads.sln;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fenrelia.ads.AbstractOfferInfo;
import fenrelia.ads.AbstractRequest;
import fenrelia.ads.RequestQueueSingleton;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the offer server for the offers of a placement. The server answers
 * {"offers":[{"packageName", "campaignId", "title", "description", "iconUrl", "rate", "offerId",
 * "downloadLink"}, ...]}. An offer with a campaign id is an ad; one without is not (AdView labels
 * it "Not ads"). The mode picks which of them are kept, in the server's order, up to the count
 * asked for.
 */
public class SlnRequest extends AbstractRequest {
    /**
     * System property with the offer server's address (ending in "/"), for a run or test to point
     * elsewhere; read at request time.
     */
    public static final String SERVER_PROPERTY = "fenrelia.sln.server";

    /**
     * One of the SlnAdSource modes. It is sent to the server and applied again in readOffers, so
     * offers the server returns outside the mode are still dropped.
     */
    @SlnAdSource.Mode
    private int mode;

    public SlnRequest(@SlnAdSource.Mode int mode, String placementId) {
        super(placementId);
        this.mode = mode;
    }

    @Override
    public void load(Context context, final int maxResults) {
        // The server address is read from SlnCallback on every load, so a changed address applies
        // from the next request on.
        String url = Uri.parse(SlnCallback.getServer() + "offers/").buildUpon()
                .appendQueryParameter("placement", getPlacementId())
                .appendQueryParameter("mode", String.valueOf(mode))
                .appendQueryParameter("count", String.valueOf(maxResults))
                .build().toString();

        JsonObjectRequest request = new JsonObjectRequest(url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<AbstractOfferInfo> offers;
                        // A missing "offers" array fails the whole answer. So does an offer
                        // lacking packageName, title or iconUrl, even if other offers were usable.
                        try {
                            offers = readOffers(response.getJSONArray("offers"), maxResults);
                        } catch (JSONException e) {
                            onFail("bad answer: " + e.getMessage());
                            return;
                        }
                        // Offers that the mode filtered out all the way also count as no fill, the
                        // same as an empty list.
                        if (offers.isEmpty()) {
                            onFail("no fill");
                        } else {
                            onSuccess(offers);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley's network, HTTP status and parse errors all end here, as a
                        // failure carrying the error's text.
                        onFail(String.valueOf(error));
                    }
                });
        // Offers change from one request to the next
        request.setShouldCache(false);
        RequestQueueSingleton.getInstance(context.getApplicationContext()).add(request);
    }

    /**
     * Walks the server's list in order and stops once maxResults offers are kept, so maxResults 0
     * keeps nothing and ends as no fill. Absent optional fields read as "" or 0, and a missing
     * rate reads as 0.
     */
    private List<AbstractOfferInfo> readOffers(JSONArray list, int maxResults) throws JSONException {
        List<AbstractOfferInfo> offers = new LinkedList<>();
        for (int i = 0; i < list.length() && offers.size() < maxResults; i++) {
            JSONObject o = list.getJSONObject(i);
            String campaignId = o.optString("campaignId");
            boolean isAd = !campaignId.isEmpty();
            // Any other mode keeps both kinds.
            if ((mode == SlnAdSource.MODE_ONLY_ADS && !isAd) || (mode == SlnAdSource.MODE_ONLY_NOT_ADS && isAd)) {
                continue;
            }
            offers.add(new SlnOfferInfo(o.getString("packageName"), campaignId, o.getString("title"),
                    o.optString("description"), o.getString("iconUrl"), (float) o.optDouble("rate", 0),
                    o.optLong("offerId"), o.optString("downloadLink")));
        }
        return offers;
    }
}
