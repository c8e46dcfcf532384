/*
 * Settings screen for the locker's PIN protection. It loads pref_security and wires the security
 * checkbox: a click either removes the current PIN after checking it, or runs a two-step
 * create-and-confirm dialog followed by an optional recovery email prompt. The PIN, emergency PIN
 * and email live in a CryptoPreferences object that is created in onCreate, reloaded in each
 * onResume and destroyed in onDestroy; every change to it is followed by commit(). Plain settings
 * such as haptic feedback and the unlock delay go through Pref. A listener registered only between
 * onResume and onPause keeps the summaries current, and tree clicks open either the PIN recovery
 * dialog or the delay picker.
 */
package fenrelia.locker.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.PinManager;
import fenrelia.locker.R;
import fenrelia.locker.RecoveryPin;
import fenrelia.logger.Log;

import java.util.WeakHashMap;

@SuppressLint("InflateParams")
public class SecurityPreferences extends PreferenceActivity {
    private final static boolean translucent = false;
    /**
     * Used both as the logging tag and as the key for the Log.Meter start and lap calls in
     * onCreate.
     */
    private static final String TAG = "LockPreferences";
    /**
     * Store for the PIN, emergency PIN and recovery email; it exists from init() until onDestroy,
     * and every setter or remover used here is followed by commit().
     */
    private CryptoPreferences mCryptoPreferences;
    // true if the activity is called from SL
    private boolean fromSmartLocker = false;
    /**
     * Supplies padding values to addTitle and setFitSystemWindow; the title bar copies its top
     * padding from it.
     */
    private FrameLayout fl;
    private RelativeLayout titlebar;

    /**
     * Runs refreshSummaries on any key change, so a new delay value chosen in selectDelayValue
     * shows up in its summary without extra code.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            refreshSummaries();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts a timing meter under TAG; the lap after init() and before colorIcons() marks how
        // far setup has got.
        Log.Meter.start(TAG);

        // Receive params from SmartLocker
        try {
            // getExtras() is read twice; a missing bundle or a missing key both leave the flag
            // false, and the catch keeps any null along the way from failing creation.
            fromSmartLocker = (getIntent().getExtras() != null &&
                    getIntent().getExtras().getBoolean("fromSmartLocker", false));
        } catch (NullPointerException e) {
            fromSmartLocker = false;
        }

        super.onCreate(savedInstanceState);
        // The preference hierarchy must exist before init(), colorIcons() and removePref() look up
        // preferences by key.
        addPreferencesFromResource(R.xml.pref_security);
        setBackgroundColor(getListView(), Color.TRANSPARENT);

        // init() creates mCryptoPreferences, so it must run here, before onResume calls reload()
        // on it.
        init();
        Log.Meter.getLap(TAG, "fine");
        colorIcons();

        //remove stuff no longer needed:
        if (!getResources().getBoolean(R.bool.delayPin)) {
            // When the delay feature is off, the delay row disappears, and refreshSummaries then
            // finds no such preference and skips both summaries.
            removePref("securitySystemDelay");
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Paints the view and also its direct parent when that parent is a View, so the container
     * behind the list shows the same color.
     */
    private void setBackgroundColor(View v, int color) {
        v.setBackgroundColor(color);
        if (v.getParent() != null && v.getParent() instanceof View) {
            ((View) v.getParent()).setBackgroundColor(color);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The action bar's home arrow, enabled at the end of onCreate, closes the screen; every
        // other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Takes a View so it matches the click-handler signature, and simply routes to the normal back
     * handling.
     */
    public void onBack(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Reloaded before super.onResume so that PIN state changed elsewhere while paused is
        // current when the screen shows again.
        mCryptoPreferences.reload();
        super.onResume();
        final SharedPreferences sp = Pref.getSharedPreferences(this);
        // Registered here and unregistered in onPause, so summaries refresh only while the screen
        // is in front.
        sp.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        final SharedPreferences sp = Pref.getSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

    }

    @Override
    protected void onDestroy() {
        // destroy() runs before the reference is dropped; after this, none of the dialogs'
        // callbacks can use the store.
        mCryptoPreferences.destroy();
        mCryptoPreferences = null;
        super.onDestroy();
    }

    /**
     * Inflates the title bar and appends it as the last child of the window's decor view, so it is
     * drawn above the preference list; its top padding is copied from fl.
     */
    private void addTitle() {
        titlebar = (RelativeLayout) getLayoutInflater().inflate(R.layout.pref_title, null);

        TextView title = titlebar.findViewById(R.id.title);

        titlebar.setBackgroundResource(R.color.titleBackground);
        title.setTextColor(getResources().getColor(R.color.titleColor));
        titlebar.setPadding(titlebar.getPaddingLeft(), fl.getPaddingTop(), titlebar.getPaddingRight(), titlebar.getPaddingBottom());
        titlebar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ((ViewGroup) getWindow().getDecorView()).addView(titlebar, ((ViewGroup) getWindow().getDecorView()).getChildCount());
    }

    /**
     * Pads the list's container, or the list itself when it has no parent, so the content starts
     * below the title bar's current height plus fl's top padding; the left, right and bottom
     * padding of fl are added to what is already there.
     */
    private void setFitSystemWindow() {
        View list = findViewById(android.R.id.list);

        View listparent = (View) list.getParent();
        if (listparent == null) listparent = list;

        listparent.setPadding(listparent.getPaddingLeft() + fl.getPaddingLeft(),
                titlebar.getHeight() + fl.getPaddingTop(),
                listparent.getPaddingRight() + fl.getPaddingRight(),
                listparent.getPaddingBottom() + fl.getPaddingBottom());

        titlebar.setPadding(titlebar.getPaddingLeft(), fl.getPaddingTop(), titlebar.getPaddingRight(), titlebar.getPaddingBottom());
    }

    /**
     * Only a click on the title view acts, and it behaves like the back key.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.title) {
            onBackPressed();
        }
    }

    private void init() {
        mCryptoPreferences = new CryptoPreferences(getBaseContext());
        final CheckBoxPreference hapticFeedback = (CheckBoxPreference) findPreference("securityFeedback");
        // Seeds the checkbox from Pref with a default of true, so the feedback shows as on until
        // it is first stored.
        final boolean hasSecurityFeedback = Pref.getBoolean(this, "securityFeedback", true);
        hapticFeedback.setChecked(hasSecurityFeedback);

        hapticFeedback.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The value is written to Pref and set on the checkbox by hand; returning false
                // stops the framework from persisting it a second time.
                boolean value = (boolean) newValue;
                Pref.set(getBaseContext(), "securityFeedback", value);
                ((CheckBoxPreference) preference).setChecked(value);
                return false;
            }
        });

        // The checkbox mirrors whether a PIN exists in mCryptoPreferences, not a stored boolean.
        CheckBoxPreference securitySystem = (CheckBoxPreference) findPreference(Pref.KEY_SECURITYSYSTEM);
        boolean status = mCryptoPreferences.isPinSet();
        securitySystem.setChecked(status);
        securitySystem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The click decides the action from the real PIN state; the dialogs it opens set
                // the checkbox themselves when they succeed.
                if (mCryptoPreferences.isPinSet()) {
                    removePin();
                } else {
                    changePin(null);
                }
                return false;
            }
        });
        // Rejecting every change keeps a tap from toggling the box on its own; only a successful
        // PIN dialog changes it.
        securitySystem.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return false;

            }
        });
        refreshSummaries();
    }

    private void colorIcons() {

        // Maps a preference key to the icon it gets; there is a single entry, for the security
        // system row.
        WeakHashMap<String, Integer> items = new WeakHashMap<>();
        items.put(Pref.KEY_SECURITYSYSTEM, R.drawable.ic_security_white_48dp);

        for (String key : items.keySet()) {
            Preference p = findPreference(key);
            if (p == null) {
                Log.w(TAG, "Preference " + key + "not found");
                continue;
            }
            Drawable d;
            // From Lollipop on, the activity's own getDrawable is used; older versions fall back
            // to the Resources call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                d = getDrawable(items.get(key));
            else
                //noinspection deprecation
                d = getResources().getDrawable(items.get(key));
            if (d != null) {
                // MULTIPLY blends the icon with the black87 color, darkening a white icon toward
                // that shade.
                d.setColorFilter(getResources().getColor(R.color.black87), PorterDuff.Mode.MULTIPLY);
                p.setIcon(d);
            }
        }
        items.clear();
    }

    private void refreshSummaries() {

        // Rebuilds the delay summary from the stored value; it also runs from init() and from the
        // change listener.
        Preference preference = findPreference("securitySystemDelay");
        if (preference != null) {
            // These values must match those in selectDelayValue, because the stored number is
            // looked up in this array to pick the label.
            int[] values = {0, 5, 15, 30, 60};
            String[] items = new String[values.length];
            items[0] = getString(R.string.none);
            // Index 0 gets the "none" text and starts the loop at 1; the others use the seconds
            // plural with the count as its argument, e.g. 30 fills in "30".
            for (int i = 1; i < items.length; i++) {
                items[i] = getResources().getQuantityString(
                        R.plurals.calendar_template_seconds,
                        values[i],
                        values[i]);
            }
            int selector = Pref.getInt(this, "securitySystemDelay", 0);
            // items lines up position by position with values, so a stored 15 sits at position 2
            // and shows items[2].
            int selected = tool.getIndex(values, selector);
            preference.setSummary(items[selected]);

            // The calendar summary is updated only when the securitySystemDelay preference exists,
            // because this block is nested inside that check.
            if (getResources().getBoolean(R.bool.hasCalendar)) {
                preference = findPreference("pref_calendar_selected");
                if (preference != null) {
                    CalendarHelper ch = new CalendarHelper(this);
                    int maxCalendar = CalendarHelper.getAllCalendars(this).size();
                    int activeCalendar = ch.getSelectedCalendars().size();
                    // The plural form follows the selected count, and both counts are arguments,
                    // e.g. 2 selected out of 5 calendars.
                    String newSummary = getResources().getQuantityString(
                            R.plurals.pref_calendar_selected_summary_template,
                            activeCalendar,
                            activeCalendar,
                            maxCalendar
                    );
                    preference.setSummary(newSummary);

                    // Ties the calendar row's enabled state to the preference keyed show_calendar.
                    preference.setDependency("show_calendar");

                }
            }
        }
    }

    private void removePin() {
        final String oldPin = mCryptoPreferences.getPin();
        // With an empty stored PIN there is nothing to verify, so only the flag is cleared and no
        // dialog opens.
        if (oldPin.equals("")) {
            Pref.set(this,
                    Pref.KEY_SECURITYSYSTEM,
                    false);
        } else {
            AlertDialog.Builder b = tool.createBuilder(this);

            // The inflater is taken from a throwaway dialog so the view inflates with the dialog's
            // theme; the builder makes a fresh dialog later.
            LayoutInflater inflater = b.create().getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_password, null, false);

            final EditText et = v.findViewById(R.id.password);
            et.setTransformationMethod(PasswordTransformationMethod.getInstance());
            // Combining the number class with the password variation gives a numeric keypad, and
            // the transformation method above masks the digits.
            et.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
            b.setTitle(R.string.insertPin);
            b.setView(v);
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // The PIN is checked only when OK is pressed; a wrong entry just shows a toast and
            // closes, with no retry dialog.
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String insertedPin = et.getEditableText().toString();
                    // Either the current PIN or, when one is set, the emergency PIN from the
                    // offline reset unlocks removal.
                    if (insertedPin.equals(mCryptoPreferences.getPin())
                            || mCryptoPreferences.isEmergencyPinSet() && insertedPin.equals(mCryptoPreferences.getEmergencyPin())) {
                        mCryptoPreferences.removePin();
                        mCryptoPreferences.commit();

                        Pref.set(SecurityPreferences.this, Pref.KEY_SECURITYSYSTEM, false);

                        // The checkbox is set by hand because the framework was told to reject its
                        // changes.
                        CheckBoxPreference securitySystem = (CheckBoxPreference) findPreference(Pref.KEY_SECURITYSYSTEM);
                        securitySystem.setChecked(false);
                        Toast.makeText(getApplicationContext(), R.string.pinRemoved, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.wrongPin, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            AlertDialog ad = b.create();
            // Opens the soft keyboard with the dialog so the PIN can be typed at once.
            ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            ad.show();
        }
    }

    /**
     * firstEntry is null on the first step, when the new PIN is typed, and holds that first entry on the
     * confirmation step. A wrong length or a mismatch restarts from the first step.
     */
    private void changePin(@Nullable final String firstEntry) {

        AlertDialog.Builder b = tool.createBuilder(this);

        LayoutInflater inflater = b.create().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_password, null, false);
        final EditText et = v.findViewById(R.id.password);
        et.setTransformationMethod(PasswordTransformationMethod.getInstance());
        et.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
        // The title shows which step this is: null means the first entry, and anything else means
        // the confirmation.
        if (firstEntry == null) {
            b.setTitle(R.string.createPin);
        } else {
            b.setTitle(R.string.confirmPin);
        }
        b.setView(v);
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newpass = et.getEditableText().toString();
                // Any length but 4 restarts at the first step and drops a pending first entry;
                // e.g. "123" shows the message formatted with 4 and reopens with a null entry.
                if (newpass.length() != 4) {
                    String message = String.format(getString(R.string.pinMustBe), 4);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    changePin(null);
                } else {
                    if (firstEntry == null) {
                        // A valid first entry reopens the dialog with that entry, so the next OK
                        // compares against it.
                        changePin(newpass);
                    } else {
                        // Only a matching second entry stores the PIN; a mismatch restarts from
                        // the first step, so both entries must be typed again.
                        if (firstEntry.equals(newpass)) {
                            Toast.makeText(getApplicationContext(), R.string.changedPin, Toast.LENGTH_SHORT).show();
                            CheckBoxPreference securitySystem = (CheckBoxPreference) findPreference(Pref.KEY_SECURITYSYSTEM);
                            securitySystem.setChecked(true);
                            Pref.set(SecurityPreferences.this, Pref.KEY_SECURITYSYSTEM, true);
                            // Reads the field again; it holds the same text as newpass.
                            mCryptoPreferences.setPin(et.getEditableText().toString());
                            mCryptoPreferences.commit();
                            // Prompting for a recovery email follows each successful PIN creation.
                            askRecoveryEmail();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.pinsDoesntMatch, Toast.LENGTH_SHORT).show();
                            changePin(null);
                        }
                    }
                }
            }
        });

        AlertDialog ad = b.create();
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();

    }

    private void askRecoveryEmail() {

        AlertDialog.Builder b = tool.createBuilder(this);

        b.setTitle(R.string.RecoveryEmailTitle);

        LayoutInflater li = b.create().getLayoutInflater();
        // Reuses the PIN dialog layout, hiding the PIN field and showing the email field in its
        // place.
        View v = li.inflate(R.layout.dialog_password, null, false);
        ((TextView) v.findViewById(R.id.message)).setText(R.string.RecoveryEmailSummary);
        v.findViewById(R.id.password).setVisibility(View.GONE);
        final EditText et = v.findViewById(R.id.recoveryEmail);

        et.setVisibility(View.VISIBLE);
        final String email = mCryptoPreferences.getEmail();
        // Prefills a stored address so it can be kept or edited; with none stored, a hint is shown
        // instead.
        if (email.equals("")) {
            et.setHint(R.string.RecoveryEmailTitle);
        } else
            et.setText(email);

        b.setView(v);
        b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String recEmail = et.getEditableText().toString();
                // Check if email is valid
                if (tool.isValidEmail(recEmail)) {
                    mCryptoPreferences.setEmail(recEmail);
                    mCryptoPreferences.commit();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalidEmail, Toast.LENGTH_LONG).show();
                    askRecoveryEmail();
                }
            }
        });
        b.setNeutralButton(R.string.ignore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Ignore clears any stored address, unlike Cancel, which leaves the store
                // unchanged.
                mCryptoPreferences.removeEmail();
                mCryptoPreferences.commit();
            }
        });
        b.setNegativeButton(android.R.string.cancel, null);
        AlertDialog ad = b.create();
        ad.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        ad.show();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        boolean handled = false;
        // Returning true marks the click as consumed; any other key falls through to false and the
        // default handling.
        switch (preference.getKey()) {
            case "securityReset": {
                resetPin();
                handled = true;
                break;
            }
            case "securitySystemDelay": {
                selectDelayValue();
                handled = true;
            }
        }
        return handled;
    }

    private void resetPin() {
        AlertDialog.Builder b = tool.createBuilder(this);
        b.setTitle(R.string.recoverPin);

        LayoutInflater li = b.create().getLayoutInflater();
        final View v = li.inflate(R.layout.dialog_password, null, false);

        // Mail recovery needs both a stored email and a network connection; if either is missing,
        // the offline path is taken.
        if (mCryptoPreferences.isEmailSet() && tool.areWeOnline(getApplicationContext())) {
            /*OnLine procedure*/
            final String email = mCryptoPreferences.getEmail();
            String text = getResources().getString(R.string.recoverPinByMail);

            ((TextView) v.findViewById(R.id.message)).setText(text.replaceAll("\n", " "));
            v.findViewById(R.id.password).setVisibility(View.GONE);
            EditText et = v.findViewById(R.id.recoveryEmail);
            et.setVisibility(View.VISIBLE);
            et.setText(email);
            // The address is shown read-only, so the reset goes only to the stored one.
            et.setEnabled(false);
            b.setView(v);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Starts the reset task with the application context and the stored address
                    // when OK is pressed.
                    new PinManager.ResetPin().execute(getApplicationContext(), email);
                }
            });
            b.setNegativeButton(android.R.string.cancel, null);
        } else {
            /*Offline procedure*/
            RecoveryPin recoveryPin = new RecoveryPin();
            String text = getResources().getString(R.string.recoverPinByCode);
            Log.d(TAG, "resetPinOffline");
            // The emergency PIN is stored and committed as soon as this dialog is built, before
            // the user presses OK; from then on removePin accepts it.
            mCryptoPreferences.setEmergencyPin(recoveryPin.getNewPin());
            mCryptoPreferences.commit();
            ((TextView) v.findViewById(R.id.message)).setText(String.format(text, this.getResources().getText(R.string.recovery_page)));
            v.findViewById(R.id.password).setVisibility(View.GONE);
            final EditText et = v.findViewById(R.id.recoveryEmail);
            et.setVisibility(View.VISIBLE);
            et.setEnabled(false);
            et.setText(recoveryPin.getRecoveryPin());
            b.setView(v);
            b.setPositiveButton(android.R.string.ok, null);
        }
        AlertDialog ad = b.create();
        ad.show();

    }

    private void selectDelayValue() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(getResources().getString(R.string.securitySystemDelayTitle));
        // Must match the array in refreshSummaries, because the stored value is an entry of this
        // array, not its position.
        final int[] values = {0, 5, 15, 30, 60};
        String[] items = new String[values.length];
        items[0] = getString(R.string.none);
        for (int i = 1; i < items.length; i++) {
            items[i] = getResources().getQuantityString(
                    R.plurals.calendar_template_seconds,
                    values[i],
                    values[i]);
        }
        int selector = Pref.getInt(this, "securitySystemDelay", 0);
        // The current value's position preselects the matching row in the list.
        int selected = tool.getIndex(values, selector);
        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The tapped position is turned back into seconds before it is stored, e.g. row 3
                // stores 30, and the dialog closes at once.
                int newvalue = values[item];
                Pref.setInt(SecurityPreferences.this, "securitySystemDelay", newvalue);
                dialog.cancel();
            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    private void removePref(CharSequence key) {
        Preference preference = findPreference(key);
        if (preference != null) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // the preference may sit inside a category rather than on the screen itself
            if (!preferenceScreen.removePreference(preference)) {
                for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                    if (preferenceScreen.getPreference(i) instanceof PreferenceCategory) {
                        ((PreferenceCategory) preferenceScreen.getPreference(i)).removePreference(preference);
                    }
                }
            }
        }
    }

}
