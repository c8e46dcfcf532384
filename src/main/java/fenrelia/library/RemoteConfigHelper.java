package fenrelia.library;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import fenrelia.logger.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows to interface with the remote configurator web server.
 * Syntax:
 * <h5>ApplicationOnCreate</h5>
 * Put at the end of your app first-instruction.
 * <pre>{@code
 * RemoteConfigHelper mConfigHelper = new RemoteConfigHelper("default/android/configuration.json", "com.app.package");
 * mConfigHelper.execute();
 * }</pre>
 * <h5>ApplicationAsyncTask</h5>
 * Add anywhere in your application:
 * <pre>{@code
 * RemoteConfigHelper mConfigHelper = new RemoteConfigHelper("default/android/configuration.json", "com.app.package");
 * mConfigHelper.setRunnable(new Runnable() {
 *          public void run() {
 *             if (mConfigHelper.isConfigurationAvailable())
 *                  Log.i(TAG, mConfigHelper.getConfig().toString());
 *             else
 *                  // usually this happens when there's no available Internet connection
 *                  Log.e(TAG, "Remote config is not available!");
 *          }
 * });
 * mConfigHelper.execute();
 * }</pre>
 * <h5>ApplicationRetrieveConfig</h5>
 * Add anywhere in your application:
 * <pre>{@code
 * if (mConfigHelper.isConfigurationAvailable())
 *      Log.d(TAG, mConfigHelper.getConfig().toString());
 * }</pre>
 */
public class RemoteConfigHelper extends AsyncTask<Object, Integer, Integer> {
    private static final String ENDPOINT = "https://api.config.example/remoteConfig/get/";
    private static final String TAG = "RemoteConfigHelper";

    protected String mConfigurationName;
    private Map<String,Object> mConfig;
    private Runnable mRunnable;
    protected String mCountry;
    protected String mPackageName;

    /**
     * @param pConfigurationName this should be the complete name of the configuration, including assets directory (ie. default/android/com.app.package.json)
     * @param pPackageName client package name
     */
    public RemoteConfigHelper(String pConfigurationName, String pPackageName) {
        mConfigurationName = pConfigurationName;
        mPackageName = pPackageName;
    }

    /**
     * @param pConfigurationName this should be the complete name of the configuration, including assets directory (ie. default/android/com.app.package.json)
     * @param pPackageName client package name
     * @param pCountry the client country in a two string letter format (ie. US)
     */
    public RemoteConfigHelper(String pConfigurationName, String pPackageName, String pCountry) {
        mConfigurationName = pConfigurationName;
        mPackageName = pPackageName;
        mCountry = pCountry;
    }

    /**
     * Do not call. It's needed for AsyncTask implementation
     */
    @Override
    protected Integer doInBackground(Object... arg) {
        // Builds ENDPOINT plus "?clientPackageName=" and, when a country is set, "&country=".
        // Neither value is URL-encoded, so they are sent exactly as given.
        StringBuilder sb = new StringBuilder(ENDPOINT);
        sb.append("?clientPackageName=").append(mPackageName);

        if (mCountry != null)
            sb.append("&country=").append(mCountry);

        // A null response means the request failed with an IOException. An empty string means a
        // non-200 status; it fails JSON parsing and also ends as 0.
        String response = doGet(sb.toString());

        // Returns 0 for failure and -1 for success, which is the value onPostExecute checks for.
        if (response == null)
            return 0;
        else
            return parseResponse(response);
    }

    /**
     * Get a string from the webserver
     * @param pUrl complete request url
     * @return server response, could be null
     */
    @Nullable private String doGet(@NonNull String pUrl) {
        HttpURLConnection urlConnection = null;
        String responseString = null;
        try {
            URL url = new URL(pUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each get a 6000 ms limit, so a stalled server makes the background
            // task fail after about six seconds per phase instead of hanging.
            urlConnection.setReadTimeout(6000);
            urlConnection.setConnectTimeout(6000); // 6 secs

            urlConnection.setDoInput(true);
            // getResponseCode performs the request, so connection failures surface here as an
            // IOException and leave responseString null.
            int responseCode = urlConnection.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    responseString = tool.readFromStream(in);
                    break;

                default:
                    in = new BufferedInputStream(urlConnection.getErrorStream());
                    String output = tool.readFromStream(in);
                    Log.e(TAG, "Error from server: " + responseCode + " " + output);
                    // An empty string is returned rather than null, so the caller still goes on to
                    // parse it.
                    responseString = "";
            }

        } catch (IOException e) {
            Log.e(TAG, "Error: ", e.fillInStackTrace());
        } finally {
            // Disconnect runs on every path, including after an IOException.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return responseString;
    }

    /**
     * Parse a server response and get the configuration from it
     * @param pResponse server response
     * @return -1 if the configuration was read, 0 if an error occurs
     */
    public int parseResponse(String pResponse) {
        int returnValue = 0;
        try {
            JSONObject responseJsonObject = new JSONObject(pResponse);
            // Success depends on the "HTTPStatus" field of the JSON body being the string "200",
            // not on the HTTP code. A missing field throws a JSONException and is logged like any
            // parse error.
            if (responseJsonObject.getString("HTTPStatus").equals("200")) {
                JSONObject dataJsonObject = responseJsonObject.getJSONObject("data");
                JSONObject remoteConfigJsonObject = dataJsonObject.getJSONObject("config");

                // now create a Map out of this JSONObject
                mConfig = toMap(remoteConfigJsonObject);
                returnValue = -1;
            } else {
                String error = responseJsonObject.getString("message");
                Log.e(TAG, "Error from server" + error);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing JSON response: ", e.fillInStackTrace());
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (mRunnable != null) {
            // The runnable runs only on success, on the UI thread. On failure it is skipped
            // silently, so callers cannot learn of a failure through it.
            if (result == -1) {
                mRunnable.run();
            }
        }
    }

    /**
     * Get the full configuration.
     * @return the configuration map; throws if the configuration is not available
     */
    public Map<String, Object> getConfig() {
        // Check isConfigurationAvailable first to avoid the RuntimeException; the task fills
        // mConfig asynchronously after execute().
        if (isConfigurationAvailable()) {
            return mConfig;
        } else {
            throw new RuntimeException("Configuration not available, download it first!");
        }
    }

    /**
     * Get a single configuration entry.
     * @param pConfigEntry configuration entry
     * @return the entry's value, null if the entry is missing; throws if the configuration is not available
     */
    public Object getConfig(String pConfigEntry) {
        if (isConfigurationAvailable()) {
            return mConfig.get(pConfigEntry);
        } else {
            throw new RuntimeException("Configuration not available, download it first!");
        }
    }

    /**
     * Convert a JSON object into a java map
     */
    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Convert a JSON array into a java List<Object>
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();

        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Set a runnable to run once the configuration is available.
     */
    public void setRunnable(Runnable pRunnable) {
        // Must be set before the task finishes, because it is only read in onPostExecute.
        mRunnable = pRunnable;
    }

    /**
     * @return whether the configuration is available for retrival.
     */
    public boolean isConfigurationAvailable() {
        return mConfig != null;
    }
}
