/*
 * Guards an action behind a four-character numeric PIN stored in Pref, lets the user set that PIN
 * with an optional recovery email, and resets it through a web service. setPassword collects the
 * PIN and hands it to setRecoveryEmail, which saves it only once an email is confirmed or skipped.
 * requestPassword opens a new dialog after each wrong entry and counts attempts, and after three
 * failures it offers recoverPassword. That path runs ResetPin off the UI thread: it posts the
 * email, and when the reply matches it saves the new PIN in onPostExecute.
 */
package fenrelia.locker.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.locker.R;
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

public class PasswordManager {
    Context mContext;
    /**
     * Loaded once in the constructor. recoverPassword and ResetPin use this copy, while
     * setRecoveryEmail writes only to Pref, so this field keeps the address from construction
     * time.
     */
    String email;
    String password;

    public PasswordManager(Context context) {
        mContext = context;
        // Null when no recovery email is stored, which recoverPassword checks.
        email = Pref.get(mContext, Pref.KEY_RECOVERYEMAIL, null);
        password = Pref.get(mContext, Pref.KEY_HIDDENAPPSPASSWORD, "0000");
    }

    /**
     * Removes the stored password
     */
    public void removePassword() {
        // An empty string is not null, so afterwards requestPassword matches its initial empty
        // input against "" and runs the action without a dialog.
        Pref.set(mContext, Pref.KEY_HIDDENAPPSPASSWORD, "");
    }

    /**
     * Asks for the password before continuing
     *
     * @param runnable Run once the password is correctly typed
     */
    public void requestPassword(Context ctx, Runnable runnable) {
        // Starts with empty input and zero attempts, so the action runs at once when no PIN is
        // stored.
        requestPassword(ctx, "", 0, runnable);
    }

    /**
     * Lets the user select the password
     *
     * @param ctx Source context
     */
    public void setPassword(final Context ctx, final Runnable runnable) {
        AlertDialog.Builder b = tool.createBuilder(ctx);
        b.setTitle(R.string.insertPasswordTitle);
        //--- Creates a view containing instructions and an EditText
        LayoutInflater li = tool.createBuilder(ctx).create().getLayoutInflater();
        // The inflater comes from a second dialog built only for this and never shown. The
        // inflated view is then set on b.
        final View v = li.inflate(R.layout.dialog_password, null);
        final TextView tv = v.findViewById(R.id.message);
        tv.setText(R.string.insertPasswordSummary);

        final EditText et = v.findViewById(R.id.password);
        String label = ctx.getString(R.string.insertPasswordTitle);
        et.setHint(label);
        // The numeric class with the password variation gives a number keypad and masks the
        // digits.
        et.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);

        b.setView(v);
        b.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newpassword = et.getEditableText().toString();
                // The PIN must have exactly four characters. Any other length, such as three
                // digits, shows a toast and reopens this dialog empty.
                if (newpassword.length() != 4) {
                    Toast.makeText(ctx, "Invalid password. Please retry", Toast.LENGTH_SHORT).show();
                    setPassword(ctx, runnable);
                } else {
                    // The PIN is not stored yet. It goes on to setRecoveryEmail, so cancelling
                    // there keeps the old PIN.
                    setRecoveryEmail(ctx, et.getEditableText().toString(), runnable);
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);
        AlertDialog ad = b.create();
        // Opens the soft keyboard together with the dialog.
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();
    }

    static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target)
                && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void setRecoveryEmail(final Context ctx, final String password,
                                 final Runnable runnable) {
        AlertDialog.Builder b = tool.createBuilder(ctx);
        b.setTitle(R.string.RecoveryEmailTitle);
        LayoutInflater li = tool.createBuilder(ctx).create().getLayoutInflater();
        final View v = li.inflate(R.layout.dialog_password, null);
        final TextView tv = v.findViewById(R.id.message);
        tv.setText(R.string.RecoveryEmailSummary);

        EditText et = v.findViewById(R.id.password);
        // Reuses the PIN dialog layout, hiding the PIN field and showing the email field instead.
        et.setVisibility(View.GONE);

        et = v.findViewById(R.id.recoveryEmail);
        et.setVisibility(View.VISIBLE);
        // This local email shadows the field. It is read fresh from Pref so that a saved address
        // prefills the input.
        String email = Pref.get(ctx, Pref.KEY_RECOVERYEMAIL, "");
        if (email.equals("")) {
            et.setHint(R.string.RecoveryEmailTitle);
        } else et.setText(email);

        b.setView(v);
        // et is reassigned above and cannot be captured by the listener, so a final copy is made.
        final EditText finalEt = et;
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String recEmail = finalEt.getEditableText().toString();
                // The PIN and email are saved together only when the address is valid. An invalid
                // address reopens this dialog with the same pending PIN.
                if (isValidEmail(recEmail)) {
                    Pref.set(ctx, Pref.KEY_HIDDENAPPSPASSWORD, password);
                    Pref.set(ctx, Pref.KEY_RECOVERYEMAIL, recEmail);
                    // runnable is run here and in the neutral button without a null check, so
                    // callers of setPassword must pass one.
                    runnable.run();
                } else {
                    Toast.makeText(ctx, R.string.invalidEmail, Toast.LENGTH_LONG).show();
                    setRecoveryEmail(ctx, password, runnable);
                }
            }
        });

        b.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Pref.set(ctx, Pref.KEY_HIDDENAPPSPASSWORD, password);
                // Ignore saves the PIN but removes any earlier email, so a PasswordManager
                // constructed later reads null and offers no reset.
                Pref.remove(ctx, Pref.KEY_RECOVERYEMAIL);
                runnable.run();
            }
        });

        b.setNegativeButton(android.R.string.cancel, null);
        AlertDialog ad = b.create();
        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();
    }

    /**
     * @param input    Previously typed characters
     * @param attempts Number of attempts made so far
     * @param runnable Run once the password is correctly typed
     */
    private void requestPassword(final Context ctx, final String input, final int attempts,
                                 final Runnable runnable) {
        // Read on every call, so a PIN saved or reset after construction is used. Null means no
        // PIN has been set.
        final String password = Pref.get(ctx, Pref.KEY_HIDDENAPPSPASSWORD, null);
        // Example with stored "1234": the first call's "" does not match, so the dialog opens.
        // Typing "1234" leads to a call where the input matches and runnable runs.
        if (password == null || input.equals(password)) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        // -- We shall show a password dialog
        AlertDialog.Builder b = tool.createBuilder(ctx);
        b.setTitle(R.string.insertPasswordTitle);
        //--- Creates a view containing an EditText
        LayoutInflater li = tool.createBuilder(ctx).create().getLayoutInflater();
        final View v = li.inflate(R.layout.dialog_password, null);

        final EditText et = v.findViewById(R.id.password);
        String label = ctx.getString(R.string.insertPasswordTitle);
        // Non-empty input means this call follows a wrong entry, so the hint changes.
        if (!input.equals("")) {
            label = ctx.getString(R.string.wrongPassword);
        }
        final View passwordRecover = v.findViewById(R.id.passwordRecover);
        et.setHint(label);

        final TextView.OnEditorActionListener editorAction = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // -- Pressed 'done' button. We will check for the password
                    requestPassword(ctx, et.getEditableText().toString(), attempts + 1, runnable);
                }
                // Returning false leaves the action unconsumed.
                return false;
            }
        };
        // -- Set button clicking listener
        et.setOnEditorActionListener(editorAction);
        b.setView(v);

        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // -- Pressed 'ok' button. We will check for the password
                requestPassword(ctx, et.getEditableText().toString(), attempts + 1, runnable);

            }
        });

        b.setNegativeButton(android.R.string.cancel, null);
        final AlertDialog ad = b.create();

        // attempts counts wrong entries. The third wrong entry leads to a call with 3, so that
        // dialog shows the recovery link.
        if (attempts >= 3) {
            passwordRecover.setVisibility(View.VISIBLE);
            passwordRecover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so the PIN dialog does not stay behind the recovery dialog.
                    ad.dismiss();
                    recoverPassword(ctx);
                }
            });
        }

        ad.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();
    }


    void recoverPassword(final Context ctx) {
        AlertDialog.Builder b = tool.createBuilder(ctx);
        b.setTitle("Recover Password");
        // Uses the email field loaded at construction. When it is null, only an OK button is
        // offered and no reset can start.
        if (email != null) {
            String s = String.format(ctx.getString(R.string.recoverPasswordConfirm), email);
            b.setMessage(s);

            b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An AsyncTask instance can execute only once, so each confirmation creates a
                    // new one.
                    new ResetPin().execute();
                }
            });
            b.setNegativeButton(android.R.string.no, null);
        } else {
            b.setPositiveButton(android.R.string.ok, null);
            Toast.makeText(ctx, "", Toast.LENGTH_SHORT).show();
        }
        b.show();
    }

    /**
     * doInBackground returns one of four codes: 0 for success, -1 for no response, -2 for an
     * unreadable or mismatched reply, and -3 when the body's status is not "200". onPostExecute
     * maps each code to a toast.
     */
    class ResetPin extends AsyncTask<Object, Integer, Integer> {
        private final String TAG = "ResetPin";

        String apiEndPoint = "https://api.locker.example/hiddenApps/resetPassword/";
        /**
         * Set only on success, and read by onPostExecute on the UI thread.
         */
        String newPin;
        String errorMessage;

        @Override
        protected Integer doInBackground(Object... param) {
            String data = postData(apiEndPoint, email);
            // Null comes from an IOException in postData. A non-200 reply yields "", which fails
            // parsing below and returns -2.
            if (data == null) return -1;

            // -- The response carries the new pin, so its content is not logged
            Log.v("DownloadList", "list received");
            // -- Parsing the data
            JSONObject jObject;

            try {
                jObject = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return -2;
            }
            try {
                String status = jObject.getString("HTTPStatus");
                // HTTPStatus is a string field inside the JSON body, checked apart from the HTTP
                // response code.
                if (!status.equals("200")) {
                    // -- Ops, Something went wrong
                    errorMessage = jObject.getString("message");
                    return -3;
                }
                JSONObject dataObject = jObject.getJSONObject("data");
                String emailResponse = dataObject.getString("email");
                String newPin = dataObject.getString("newPin");
                // The new PIN is accepted only if the reply echoes the requested email. Until then
                // the local newPin shadows the field.
                if (emailResponse.equals(email)) {
                    this.newPin = newPin;
                } else return -2;
            } catch (JSONException e) {
                e.printStackTrace();
                return -2;
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so the Pref write and toasts happen there through the
            // constructor's mContext.
            switch (result) {
                case -1:  // Network error
                    Toast.makeText(mContext, "Error. Are you sure you are connected to the net?", Toast.LENGTH_SHORT).show();
                    break;
                case 0:
                    // Replaces the stored PIN, so the next requestPassword expects the new one.
                    Pref.set(mContext, Pref.KEY_HIDDENAPPSPASSWORD, newPin);
                    Toast.makeText(mContext, "Success. Please wait check your mail inbox", Toast
                            .LENGTH_SHORT).show();
                    break;
                case -3:
                    Toast.makeText(mContext, "Error. You already requested a new pin. Please check" +
                            " your mail inbox, otherwise wait some hours then retry", Toast
                            .LENGTH_LONG).show();
                    Log.e(TAG, "No new pin, parser error.");
                    break;
                case -2:
                    Toast.makeText(mContext, "Error -2", Toast
                            .LENGTH_SHORT).show();
                    Log.e(TAG, "No new pin, parser error.");
                    break;
            }
        }

        @Nullable
        public String postData(@NonNull String pUrl, @NonNull String email) {
            String retVal = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(pUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Allows 15 seconds each for connecting and reading. A timeout surfaces as an
                // IOException, so the method returns null.
                urlConnection.setReadTimeout(15000 /* milliseconds */);
                urlConnection.setConnectTimeout(15000 /* milliseconds */);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

                // -- Adding POST params
                Hashtable<String, String> params = new Hashtable<String, String>(1);
                params.put("email", email);

                // The single email parameter is turned into a string by tool.getUrlParamString and
                // written as UTF-8.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(tool.getUrlParamString(params));
                writer.flush();
                writer.close();
                out.close();

                // The body must be fully written and closed before this call, which completes the
                // request and reads the status line.
                int responseCode = urlConnection.getResponseCode();
                InputStream in;
                switch (responseCode) {
                    case HttpURLConnection.HTTP_OK:
                        in = new BufferedInputStream(urlConnection.getInputStream());
                        retVal = tool.readFromStream(in);
                        break;
                    default:
                        in = new BufferedInputStream(urlConnection.getErrorStream());
                        String output = tool.readFromStream(in);
                        Log.e(TAG, "Error from server: " + responseCode + " " + output);
                        // Returns empty rather than null, so the caller reports a server error as
                        // -2 and not as the network error -1.
                        retVal = "";
                }
            } catch (IOException e) {
                retVal = null;
                Log.e(TAG, "Error: ", e.fillInStackTrace());
            } finally {
                // Disconnects on every path, including an IOException thrown after the connection
                // was opened.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return retVal;
        }
    }
}
