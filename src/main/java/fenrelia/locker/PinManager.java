/*
 * Checks an entered PIN and requests a replacement PIN from a server. ResetPin is an AsyncTask
 * started with a Context and an email address: on a worker thread it posts the email as form data,
 * parses the JSON reply and turns it into a result code. On the UI thread it shows a toast for
 * that code and, on success, saves the new PIN as the emergency PIN, which checkPin then accepts
 * once and promotes to the regular PIN.
 */
package fenrelia.locker;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.logger.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PinManager {

    /**
     * Check if the given pin is correct
     */
    public static boolean checkPin(String pPin, CryptoPreferences pPins) {
        // Example: PIN "1234" with emergency PIN "5678". Entering "5678" makes "5678" the PIN and
        // clears the emergency PIN; entering "1234" keeps the PIN and also clears the emergency
        // PIN; anything else fails and changes nothing.
        if (pPins.isEmergencyPinSet()) {
            if (pPins.getEmergencyPin().equals(pPin)) {
                pPins.setPin(pPins.getEmergencyPin());
                pPins.removeEmergencyPin();
                pPins.commit();
                return true;
            } else if (pPin.equals(pPins.getPin())) {
                pPins.removeEmergencyPin();
                pPins.commit();
                return true;
            } else {
                return false;
            }
        } else {
            return (pPin.equals(pPins.getPin()));
        }

    }

    /**
     * Result codes: 0 success, -1 no response from the connection, -2 server error or an unusable
     * reply, -3 a new PIN was already requested (HTTP status "403" in the reply).
     */
    public static class ResetPin extends AsyncTask<Object, Integer, Integer> {
        Context ctx;
        /**
         * A system property can replace the default server address.
         */
        String apiEndPoint = System.getProperty("fenrelia.resetpin.server", "https://api.vendor.example/lockscreen/resetPin/");
        String errorMessage;
        String newPin;
        private final String TAG = "ResetPin";

        @Override
        protected Integer doInBackground(Object... param) {
            // Expects the Context at index 0 and the email at index 1.
            this.ctx = (Context) param[0];
            String email = (String) param[1];

            String data = postData(apiEndPoint, email);
            // Null means the request failed with an IOException; a non-200 HTTP status instead
            // gives "", which fails JSON parsing below and yields -2.
            if (data == null) {
                return -1;
            }
            JSONObject jObject;
            try {
                jObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return -2;
            }
            try {
                String httpStatus = jObject.getString("HTTPStatus");
                switch (httpStatus) {
                    case "200":
                        JSONObject dataObject = jObject.getJSONObject("data");
                        String emailResponse = dataObject.getString("email");
                        String newPin = dataObject.getString("newPin");

                        // The PIN is kept only when the server echoes the same email; a mismatch
                        // falls through and yields -2.
                        if (emailResponse.equals(email)) {
                            this.newPin = newPin;
                            return 0;
                        }
                        break;
                    case "500":
                        errorMessage = jObject.getString("message");
                        return -2;
                    case "403":
                        errorMessage = jObject.getString("message");
                        return -3;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached when the email did not match, the status was none of the handled ones, or a
            // field was missing.
            return -2;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case -1:
                    Toast.makeText(ctx, "Error. Are you connected to the net?", Toast.LENGTH_SHORT).show();
                    break;

                case -2:
                    Toast.makeText(ctx, "Error. No new pin. Please retry again later.", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "No new pin, parser error.");
                    break;

                case -3:
                    Toast.makeText(ctx, "Error. You already requested a new pin. Please check your mail inbox, otherwise wait some hours then retry", Toast.LENGTH_LONG).show();
                    Log.e(TAG, "No new pin, parser error.");
                    break;

                case 0:
                    // The new PIN is stored as the emergency PIN, not the regular one, so the old
                    // PIN keeps working until one of them is entered.
                    CryptoPreferences preferences = new CryptoPreferences(ctx);
                    preferences.setEmergencyPin(newPin);
                    preferences.commit();
                    preferences.destroy();
                    Toast.makeText(ctx, "Success. Please check your mail inbox", Toast.LENGTH_SHORT).show();

                    break;
            }
        }


        @Nullable
        public String postData(@NonNull String pUrl, @NonNull String email) {
            HttpURLConnection urlConnection = null;
            String retVal = null;
            try {
                URL url = new URL(pUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());

                Hashtable<String, String> params = new Hashtable<String, String>(1);
                params.put("email", email);

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                // The body is built by tool.getUrlParamString from a single email entry and sent
                // as UTF-8.
                writer.write(tool.getUrlParamString(params));
                writer.flush();
                // The request body is written and closed before getResponseCode.
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        retVal = tool.readFromStream(in);
                        break;

                    default:
                        in = new BufferedInputStream(urlConnection.getErrorStream());
                        String output = tool.readFromStream(in);
                        Log.e(TAG, "Error from server: " + responseCode + " " + output);
                        retVal = "";
                        break;
                }
            } catch (IOException e) {
                Log.e(TAG, "Error: ", e.fillInStackTrace());
                return null;
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }

            return retVal;

        }
    }
}
