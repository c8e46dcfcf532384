/*
 * Handles a tap on an offer by opening the Play Store page for its package, switching the holder's
 * loading and call-to-action views around the attempt. A direct market link opens at once. Any
 * other link loads in a WebView that is never attached, and its redirects are watched until one
 * names the package. A 6500 ms timeout, restarted on every redirect, falls back to a plain package
 * link. playstoreStarted and the shared handler/runnable make the first outcome win, and failures
 * may be reported by a form POST.
 */
package fenrelia.ads.sln;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import fenrelia.ads.RequestQueueSingleton;

import java.util.HashMap;
import java.util.Map;

public class SlnCallback {
    /**
     * Status codes for onAdsLoaded; only RESULT_ERROR changes what it shows.
     */
    public static final int RESULT_ERROR = -1;
    private static final String TAG = "SlnCallback";
    public static final int RESULT_OK = 0;
    protected static final int TIMEOUT_OFFER_TRACKING = 6500;
    private long clickStart;
    /**
     * Set once a store intent has been launched for the current click; every fallback path checks
     * it to avoid a second launch.
     */
    private boolean playstoreStarted;

    private Handler handler;
    private Runnable runnable;
    private Context mContext;
    private  SlnOfferInfo mSlnOfferInfo;

    /**
     * Built when the instance is created, so the server property is read then, not per report.
     */
    String SERVICE_FAILURE_COUNT = getServer() + "clickfail/";

    /**
     * The offer server that SlnRequest and the click-failure report use; SlnRequest.SERVER_PROPERTY
     * points a run or test elsewhere.
     */
    static String getServer() {
        return System.getProperty(SlnRequest.SERVER_PROPERTY, "https://api.smartlauncher.net/");
    }

    /**
     * True between onAdsLoadStart and onAdsLoaded; doSLAdsCallback ignores calls while it is set.
     */
    boolean isLoading = false;

    private String userAgent;

    /**
     * The intent is limited to the Play Store package; NEW_TASK lets a non-Activity context start
     * it. With no matching activity, only a toast and a log line result.
     */
    public static void concludeToPlayStore(Context c, Uri playStoreUri) {
        try {
            Intent i = new Intent()
                    .setPackage("com.android.vending")
                    .setData(playStoreUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(c, "Play Store not found.", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Play store not found");
        }
    }

    private static int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (Exception ignore) {
        }
        return 0;
    }

    /**
     * Without a loading view this returns before touching the call to action; on RESULT_ERROR a
     * text call to action is relabelled "Not available".
     */
    public void onAdsLoaded(View holder, int status) {
        isLoading = false;

        if (holder.findViewById(R.id.loading) == null) {
            return;
        }

        holder.findViewById(R.id.loading).setVisibility(View.GONE);

        View callToAction = holder.findViewById(R.id.callToAction);
        if (callToAction == null) {
            return;
        }

        callToAction.setVisibility(View.VISIBLE);
        if (status == RESULT_ERROR && callToAction instanceof TextView) {
            ((TextView) callToAction).setText("Not available");
        }
    }

    public void onAdsLoadStart(View holder) {
        // Set before the view checks, so the guard in doSLAdsCallback also works for holders
        // without a loading view.
        isLoading = true;
        if (holder.findViewById(R.id.loading) == null) {
            return;
        }

        holder.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        if (holder.findViewById(R.id.callToAction) == null) {
            return;
        }
        holder.findViewById(R.id.callToAction).setVisibility(View.GONE);
    }

    public void doSLAdsCallback(SlnOfferInfo slnOfferInfo, final View adView) {
        if(isLoading)
            return;

        mContext = adView.getContext();
        mSlnOfferInfo = slnOfferInfo;

        final String downloadLink = mSlnOfferInfo.downloadLink;
        final long offerId = mSlnOfferInfo.offerId;
        final String packageName = mSlnOfferInfo.packagename;

        onAdsLoadStart(adView);

        // Reset per click so an earlier success cannot silence this click's fallbacks.
        playstoreStarted = false;
        clickStart = System.currentTimeMillis();

        if (downloadLink == null || "".equals(downloadLink) || offerId == 0 ) {
            // Fallback, use direct link to playstore
            concludeToPlayStore("market://details?id=" + packageName);
            onAdsLoaded(adView, RESULT_OK);
        } else if(downloadLink.startsWith("market://details") && downloadLink.contains(packageName)) {
            // The link already points at this package's store details, so no redirects are needed.
            concludeToPlayStore(downloadLink);
            onAdsLoaded(adView, RESULT_OK);

        } else {
            Log.v(TAG, "url redirect necessary");
            // Armed before loading, so a link that never starts a page still ends in the fallback.
            startNewTimeout(adView, packageName, offerId);

            final WebView wv = new WebView(mContext);
            userAgent = wv.getSettings().getUserAgentString();
            wv.clearCache(true);
            wv.getSettings().setJavaScriptEnabled(true);
            CookieManager.getInstance().setAcceptCookie(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d(TAG, "WebViewClient - url redirected: " + url);
                    if (url.startsWith("http://play.google.com/store/apps/details")) {
                        url = url.replace("http://play.google.com/store/apps/details", "market://details");
                    } else if (url.startsWith("https://play.google.com/store/apps/details")) {
                        url = url.replace("https://play.google.com/store/apps/details", "market://details");
                    }

                    // Each redirect restarts the window: pages starting at 0, 2000 and 4000 ms
                    // with no match fire the fallback at 10500 ms.
                    startNewTimeout(adView, packageName, offerId);

                    // The URL must contain the package name, so a store link for another app is
                    // not opened.
                    if (!playstoreStarted && url.contains("market://details") && url.contains(packageName)) {
                        Log.d(TAG, "WebViewClient - url found! " + url);
                        concludeToPlayStore(url);
                        onAdsLoaded(adView, RESULT_OK);
                    } else super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Unsupported-scheme errors, such as for a market link, trigger no fallback.
                    if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
                        if (!failingUrl.contains("market://details"))
                            Log.w(TAG, "WebViewClient - failing loading " + failingUrl);
                    } else {
                        Log.e(TAG, "WebViewClient - failing loading " + failingUrl + ": " + errorCode + " - " + description);
                        if (!playstoreStarted) {
                            concludeToPlayStore("market://details?id=" + packageName);
                            // Connection, I/O and timeout errors still fall back but are not
                            // reported as failed offers.
                            if (errorCode != WebViewClient.ERROR_CONNECT && errorCode != WebViewClient.ERROR_IO && errorCode != WebViewClient.ERROR_TIMEOUT)
                                increaseFailsCount("" + offerId, "ZZ");
                            onAdsLoaded(adView, RESULT_ERROR);
                        }
                    }
                }
            });
            wv.loadUrl(downloadLink);
        }
    }

    /**
     * Disarms the pending timeout before launching, so its fallback cannot open a second store
     * page.
     */
    private void concludeToPlayStore(String url) {
        if (handler != null && runnable != null)
            handler.removeCallbacks(runnable);
        playstoreStarted = true;

        concludeToPlayStore(mContext, Uri.parse(url));
    }

    private void startNewTimeout(final View v, final String packageName, final long offerId) {
        // Created on the first call, on the calling thread, whose looper then runs the timeout.
        if (handler == null) {
            handler = new Handler();
        } else if (runnable != null) {
            handler.removeCallbacks(runnable);
            Log.v(TAG, "Timeout restarted");
        } else Log.v(TAG, "Timeout started at " + System.currentTimeMillis());

        // A fresh runnable replaces the field, so only the latest one can be removed or fire.
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!playstoreStarted) {
                    // Fallback
                    Log.d(TAG, "Fallback: url ignored " + packageName);
                    concludeToPlayStore("market://details?id=" + packageName);
                    increaseFailsCount("" + offerId, "ZZ");
                    onAdsLoaded(v, RESULT_ERROR);
                }
            }
        };

        handler.postDelayed(runnable, TIMEOUT_OFFER_TRACKING);
    }


    /**
     * Posts offerId, country and the app version as a form; the reply and any error are only
     * logged.
     */
    public void increaseFailsCount(final String offerId, final String country) {
        StringRequest sr = new StringRequest(Request.Method.POST,
                SERVICE_FAILURE_COUNT,
                new Response.Listener<String>() {
                    @Override

                    public void onResponse(String response) {
                        Log.v(TAG, "Fail info sent, server response: " + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String content = null;
                        if (error.networkResponse != null) content = "" + error.networkResponse;
                        Log.e(TAG, "Fail info: " + content, error.fillInStackTrace());
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("offerId", offerId);
                params.put("country", country);
                // Read when Volley builds the body, using the context saved by doSLAdsCallback.
                params.put("version", String.valueOf(getVersionCode(mContext)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-agent", userAgent);
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };
        RequestQueueSingleton.getInstance(mContext.getApplicationContext()).add(sr);
    }

}
