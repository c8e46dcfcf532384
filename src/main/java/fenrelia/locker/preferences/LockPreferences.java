/*
 * Builds and drives the lockscreen settings screen: it loads preferences from XML, removes the
 * entries that resource flags, API level or device features rule out, and attaches handlers that
 * write choices through the Pref helper and the CryptoPreferences store. Summaries are redrawn by
 * refreshPreferencesStatus, both at setup and whenever a shared preference changes while the
 * activity is resumed. Clicks go through onPreferenceTreeClick to small dialog builders that store
 * each choice. Background pictures end in AsyncSetWallpaper, whether they come from a picker
 * result, the home wallpaper or a set-wallpaper intent. When resource flags enable them, a Play
 * Billing client restores or buys the ad-removal product and updates PremiumLicense.
 */
package fenrelia.locker.preferences;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import fenrelia.billing.PremiumLicense;
import fenrelia.library.MaterialDialogBuilder;
import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;
import fenrelia.locker.LaunchActivity;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.LockscreenContext;
import fenrelia.locker.R;
import fenrelia.locker.Torch;
import fenrelia.locker.WallpaperHelper;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.notification.FrameLayoutPaddingListener;
import fenrelia.locker.splashscreen.SplashScreenActivity;
import fenrelia.locker.standalone.LockscreenHostFakeService;
import fenrelia.locker.standalone.LockscreenHostService;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.NotificationPreferences;
import fenrelia.smartlauncher.notifier.NotificationSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Lockscreen settings
 *
 */
@SuppressLint("InflateParams")
public class LockPreferences extends PreferenceActivity {
    /**
     * Background mode codes stored under the "LockscreenBackground" key; DEFAULT and TRANSPARENT
     * are written directly, while CUSTOM and AS_HOME lead to a picture being prepared by
     * AsyncSetWallpaper.
     */
    public static final int BACKGROUND_MODE_DEFAULT = 0;
    public static final int BACKGROUND_MODE_AS_HOME = 2;
    public static final int BACKGROUND_MODE_CUSTOM = 1;
    public static final int BACKGROUND_MODE_TRANSPARENT = 3;
    /**
     * Status bar options are indexes into R.array.statusbaroptions; STATUSBAR_HIDDEN (0) is the
     * default index used when nothing is stored.
     */
    public static final int STATUSBAR_VISIBLE = 1;
    public static final int STATUSBAR_HIDDEN = 0;
    /**
     * Intent action that makes onCreate treat the intent data as a picture to apply, and makes
     * AsyncSetWallpaper finish the activity once it is done.
     */
    public static final String INTENT_SETWALLPAPER = "fenrelia.smartlauncher.setWallpaper";
    /**
     * Package that contains extra tools the user can install.
     */
    public static final String PLUGIN_EXTRA = "fenrelia.smartlauncher.extratool";
    /**
     * Package that contains notification widget
     */
    public static final String PLUGIN_NOTIFICATION = "fenrelia.smartlauncher.notifier";
    /**
     * Holds the default, as-home and custom codes in that order; the transparent code is not in
     * this array.
     */
    public static int[] backgroundModes = new int[]{BACKGROUND_MODE_DEFAULT, BACKGROUND_MODE_AS_HOME, BACKGROUND_MODE_CUSTOM};
    protected static final String TAG = "LockPreferences";
    /*
     * BroadcastReceiver set when enabling notifications in API lower than 18
     */
    BroadcastReceiver notificationReceiver;
    /**
     * Declared here but not read or written by any method shown in this class.
     */
    FrameLayoutPaddingListener paddingListener;
    /*
     * Return code for "SelectPicture" activity, useful for result handling in onActivityResult
     */
    final static int RETCODE_PICK_CUSTOM_PICTURE = 16;
    /*
     * Return code for "SelectPicture" activity, useful for result handling in onActivityResult
     */
    final static int SELECT_PICTURE = 17;
    /**
     * Return code for "SelectPicture" activity on KitKat, useful for result handling in onActivityResult
     */
    final static int SELECT_PICTURE_KITKAT = 18;
    /**
     * Preference keys of the buy button and the consume button, resolved with findPreference and
     * removed through removePref.
     */
    final static String KEY_PREF_REMOVEADS = "removeAds";
    final static String KEY_PREF_CONSUME = "consume";
    /**
     * True while notificationReceiver is registered, so that checkNotificationState unregisters an
     * earlier receiver before it registers a new one.
     */
    boolean brRegistered = false;
    /**
     * Created in onCreate before any preference handler can run, and released in onDestroy; it
     * holds the stored lockscreen intent URI and the PIN state read by the summaries.
     */
    CryptoPreferences mCryptoPreferences;
    /**
     * Client used for the in-app purchase.
     */
    private BillingClient mBillingClient;
    /**
     * Refreshes the preference summaries when a shared preference is changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Refreshes only the summary tied to the changed key; the listener is registered in
            // onResume and unregistered in onPause, so changes made while paused are picked up by
            // the full refresh in onResume.
            refreshPreferencesStatus(key);
        }
    };
    /**
     * true when the activity was started with the "standalone" extra
     */
    private boolean standalone = false;
    /**
     * Reconciles the stored license with the purchases the billing client reports once it has
     * connected; startConnection receives it both in onCreate and on each retry from
     * startInAppPurchase.
     */
    BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(@BillingClient.BillingResponse int resultCode) {
            if (resultCode == BillingClient.BillingResponse.OK) {
                Log.i(TAG, "onBillingSetupFinished: code " + resultCode);
                // Only in-app (non-subscription) purchases are queried, and ownership is found by
                // comparing each purchase SKU with getMainSku.
                Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                purchases.getPurchasesList();
                boolean mStatus = false;
                for (Purchase purchase : purchases.getPurchasesList()) {
                    if (purchase.getSku().equals(getMainSku()))
                        mStatus = true;
                }

                // The restore toast and the button removal happen only on a change from not
                // premium to owned; the status is then saved either way, so a missing purchase
                // sets it back to false.
                if (!PremiumLicense.getLicenseStatus(LockPreferences.this) && mStatus) {
                    String msg = String.format(getString(R.string.purchaseRestored) + " " + getString(R.string.noAdsEnabled), getResources().getString(R.string.app_name));
                    Toast.makeText(LockPreferences.this, msg, Toast.LENGTH_LONG).show();
                    removePref("removeAds");
                }
                PremiumLicense.setStatus(LockPreferences.this, mStatus);
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.i(TAG, "onBillingServiceDisconnected: ");
        }
    };

    /**
     * Constructs an Intent for starting the Play Store app on the "market://details?id=..." page.
     * @param utm_source  referrer source
     * @param utm_campaign  target campaign
     */
    public static Intent marketIntentBuilder(String packagename, String utm_source, String utm_campaign) {
        // The referrer value is percent-encoded, with = written as %3D and & as %26, so source and
        // campaign stay inside the single referrer parameter of the market URI; with a null
        // campaign only utm_source is appended.
        String uri = "market://details?id=" + packagename + "&referrer=" +
                "utm_source%3D" + utm_source;

        if (utm_campaign != null)
            uri += "%26utm_campaign%3D" + utm_campaign;

        return new Intent().setData(Uri.parse(uri));
    }

    /**
     * Writes the enabled flag first, then either records this app's lockscreen activity as an
     * intent URI in the crypto store or clears it. Each path commits the crypto store. The host
     * services are started or stopped only when WizardActivity.isSLCurrentLauncher returns false.
     */
    public static void handleStandalone(Context context, CryptoPreferences cryptoPreferences, boolean isEnabled) {
        Pref.set(context, "key_standalone_enabled", isEnabled);
        if (isEnabled) {
            // standalone is enabled
            fenrelia.logger.Log.d(TAG, "enabling lockscreen");

            // Store the intent URI of the lockscreen activity.
            String activityName = LockScreenBase.findLaunchActivity(context);
            // refreshPreferencesStatus later parses this URI and treats the lockscreen as active
            // only if its component package equals this app's package.
            cryptoPreferences.setLockScreenUri(tool.makeLockscreenIntent(context.getPackageName(), activityName).toUri(0));

            cryptoPreferences.commit();
            if (!WizardActivity.isSLCurrentLauncher(context)) {
                // Start the fake service
                context.startService(new Intent(context, LockscreenHostFakeService.class));
                // Also, we start the host service
                context.startService(new Intent(context, LockscreenHostService.class));
            }
        } else {
            // standalone is disabled
            fenrelia.logger.Log.d(TAG, "disabling lockscreen");
            // Mirrors the enable branch: the fake service and the host service are stopped only in
            // the case where the enable branch would have started them.
            if (!WizardActivity.isSLCurrentLauncher(context)) {
                // We will turn off the Host Service, and the Fake Service
                context.stopService(new Intent(context, LockscreenHostFakeService.class));
                context.stopService(new Intent(context, LockscreenHostService.class));
            }

            // Clear the stored lockscreen.
            cryptoPreferences.setNoLockScreen();
            cryptoPreferences.commit();

        }
    }

    /**
     * Opens the system screen lock chooser; falls back to the main system settings.
     *
     * @param context
     */
    public static boolean disableSystemLockscreen(final Context context) {

        // Stays true only when the lock chooser activity starts; any exception moves to the
        // fallback path and the result becomes false, even if the general settings screen then
        // opens.
        boolean ret = true;
        /*
         * Try to open the choose lock security system,
         * where you can disable the current lockscreen.
         */
        try {
            Intent i = new Intent().setClassName("com.android.settings",
                    "com.android.settings.ChooseLockGeneric");
            context.startActivity(i);

            // The hint toast is posted with a one-second delay through a Handler on the calling
            // thread's looper, after the chooser has been started.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.disableLockscreenToast, Toast.LENGTH_LONG).show();
                }
            }, 1000);
        } catch (Exception e) {
            /*
             * Try to open the settings main panel.
             */
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                context.startActivity(i);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Toast.makeText(context, R.string.disableLockscreenToastFailed, Toast.LENGTH_LONG).show();
            fenrelia.logger.Log.e(TAG, "disableSystemLockscreen ", e.fillInStackTrace());
            ret = false;
        }
        return ret;
    }

    /**
     * Open the system choose lock security architecture.
     * Try iterating a list of possible intents
     *
     * @param context
     */
    public static boolean openSystemSecurityLockscreen(Context context) {
        // Each intent is tried in order until one starts without throwing: the security settings
        // activity, then the lock chooser, then the general settings screen. The result is false
        // only if all three fail.
        boolean result = false;

        final Intent intents[] = new Intent[]{
                new Intent().setClassName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"),
                new Intent().setClassName("com.android.settings", "com.android.settings.ChooseLockGeneric"),
                new Intent(Settings.ACTION_SETTINGS),
        };

        // The loop condition also checks result, so intents after the first one that starts are
        // never launched.
        for (int i = 0; i < intents.length && !result; i++) {
            try {
                // Try each possible interface one by one and see if it works
                context.startActivity(intents[i]);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Show a dialog that lets the user choose the clock format.
     *
     * @param context
     */
    private static void clockFormat(final Context context) {
        // Single-choice dialog whose checked row is the stored "ClockFormat" index (0 if unset):
        // row 0 is automatic, row 1 twelve-hour and row 2 twenty-four-hour.
        AlertDialog.Builder builder = tool.createBuilder(context);
        builder.setTitle(context.getResources().getString(R.string.h24modeTitle));
        int selector = Pref.getInt(context, "ClockFormat", 0);

        String[] items = new String[]{context.getString(R.string.auto), "12 hours (am/pm)", "24 hours"};

        builder.setSingleChoiceItems(items, selector, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The chosen row index is stored as a decimal string; refreshPreferencesStatus
                // reads it back with Pref.getInt as an index into the same three labels, so the
                // order of the labels must not change.
                Pref.set(context, "ClockFormat", "" + item);
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The one product SKU used for the ownership check, for the purchase flow and for the consume
     * token.
     */
    String getMainSku() {
        return "fenrelia.inapp.removeads";
    }

    public Context getContext() {
        return this;
    }

    /**
     * Called when the activity is first created.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The step timer started here is lapped after the wallpaper step, before and after init,
        // and at the end of the preference setup.
        fenrelia.logger.Log.Meter.start(TAG);

        /*
         * If the standalone lockscreen is disabled, start the splash screen.
         */
        if (!Pref.getBoolean(this, "key_standalone_enabled", true)) {
            // The splash screen is started while this activity continues to build, so the settings
            // stay underneath it.
            startActivity(new Intent().setClass(this, SplashScreenActivity.class));
        }

        // On API 22 and later the "enableNotifications" action opens the system
        // notification-listener settings, asks the user by toast to enable this app, resets the
        // notificationPluginEnabledOnce flag, and finishes this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && getIntent().getAction() != null && getIntent().getAction().equals("enableNotifications")) {
            final Intent notificationListenerSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(notificationListenerSettings);
            Toast.makeText(this, "Please, enable " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
            pref.set(this, "notificationPluginEnabledOnce", false);
            finish();
        }

        // Retrieve crypto shared preferences
        mCryptoPreferences = new CryptoPreferences(getBaseContext());

        // For the set-wallpaper action, the intent's content URI is resolved to a file path,
        // decoded with tool.fixRotationBitmap and handed to AsyncSetWallpaper without an overlay
        // color, so the resource default overlay is applied.
        try {
            if (INTENT_SETWALLPAPER.equals(getIntent().getAction())) {
                Uri originalUri = getIntent().getData();

                try {
                    String selectedImagePath = getPath(originalUri);
                    Bitmap bitmap = tool.fixRotationBitmap(selectedImagePath);
                    new AsyncSetWallpaper().execute(LockPreferences.this, bitmap);
                } catch (Exception e) {
                    fenrelia.logger.Log.e(TAG, "onActivityResult() error ", e.fillInStackTrace());
                }
            }
        } catch (Exception e) {
            fenrelia.logger.Log.e(TAG, "onCreate error", e.fillInStackTrace());
        }
        fenrelia.logger.Log.Meter.getLap(TAG, "wallpaper");

        try {
            // Read before the preference XML is loaded, because the standalone entries are removed
            // further down when this extra is absent or false.
            standalone = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("standalone", false);
        } catch (NullPointerException e) {
            // intent has no extra
            this.standalone = false;
        }

        // The steps above read only the intent and preference storage; the preference screen
        // itself is built after this call.
        super.onCreate(savedInstanceState);


        /*
         * Load the existing preferences (from the xml folder) into the screen.
         */
        addPreferencesFromResource(R.xml.pref_lock);
        // The calendar preference built in this branch is not added to any screen; init creates
        // and adds the entry that is shown. Without the nextEvent flag the calendars category is
        // removed instead.
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            if (getResources().getBoolean(R.bool.nextEvent)) {
                CalendarSelectionPreference calendarSelection = new CalendarSelectionPreference(this, "pref_calendar_selected", getString(R.string.pref_calendar_selected_title));
                calendarSelection.setKey("pref_calendar_selected");
            } else {
                removePref("calendarsCategory");
            }
        }

        // After these removals findPreference returns null for the standalone keys, which is why
        // init and refreshPreferencesStatus check the standalone switch for null.
        if (!standalone) {
            // If the app is not here for providing Standalone mode, we remove that settings
            removePref("key_standalone_enabled");
            removePref("getSL");
        }

        // Clears the background of both the list and its parent view, through setBackgroundColor
        // below.
        setBackgroundColor(getListView(), Color.TRANSPARENT);

        fenrelia.logger.Log.Meter.getLap(TAG, "pre init");
        init();
        fenrelia.logger.Log.Meter.getLap(TAG, "post init");

        ListView list = getListView();
        // A long press does something only on the last row (position + 1 equals the adapter
        // count), where it copies the app log file to a hidden folder on external storage.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if ((position + 1) == parent.getAdapter().getCount()) {
                    String dstName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.smartlauncher/" + getPackageName() + ".log";
                    File dst = new File(dstName);

                    try {
                        // The cast fails with ClassCastException if the application object is not
                        // a LockscreenContext; either failure logs an error and ends the long
                        // press without sharing.
                        tool.copyFile(((LockscreenContext) getApplicationContext()).getLogFile(), dst);
                    } catch (ClassCastException e) {
                        fenrelia.logger.Log.e(TAG, "Errore nel copiare il file di log!");
                        e.printStackTrace();
                        return true;
                    } catch (IOException e) {
                        fenrelia.logger.Log.e(TAG, "Errore nel copiare il file di log!");
                        e.printStackTrace();
                        return true;
                    }
                    if (tool.atLeast(Build.VERSION_CODES.M)) {
                        Toast.makeText(getBaseContext(), "Please go to " + dst.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + dst.getAbsolutePath()));

                        startActivity(Intent.createChooser(intent, "Share log file..."));
                    }
                }
                // The long press is reported as consumed on every path, including rows other than
                // the last.
                return true;
            }
        });

        colorIcons();

        // When the containsAds flag is set, an unlicensed user gets the buy button (and the
        // consume button is removed), and a licensed user gets the consume button without the buy
        // button. Without the flag both are removed.
        if (getResources().getBoolean(R.bool.containsAds)) {
            /*
            * Activate upgrade button only if not already upgraded
            */
            if (!PremiumLicense.getLicenseStatus(this)) {
                Preference p = findPreference(KEY_PREF_REMOVEADS);
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Returning false lets the framework go on with its normal handling of the
                        // click after the purchase flow is launched.
                        startInAppPurchase();
                        return false;
                    }
                });
                removePref(KEY_PREF_CONSUME);
            }
            else {
                /*
                * Remove upgrade button
                */
                removePref(KEY_PREF_REMOVEADS);
                Preference p = findPreference(KEY_PREF_CONSUME);
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        consumeInApp();
                        return false;
                    }
                });
            }
        }
        else {
            removePref(KEY_PREF_REMOVEADS);
            removePref(KEY_PREF_CONSUME);
        }

        // Remove consume button
        removePref(KEY_PREF_CONSUME);

        fenrelia.logger.Log.Meter.getLap(TAG, "fine");

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // The billing client exists only when the inAppPurchase flag is set; the purchase and
        // consume methods use mBillingClient directly.
        if (getResources().getBoolean(R.bool.inAppPurchase)) {
            mBillingClient = new BillingClient.Builder(this)
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                            // A successful purchase update grants the license and removes the buy
                            // button; a non-OK code or a null list leaves everything unchanged.
                            if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
                                Toast.makeText(LockPreferences.this, String.format(getString(R.string.noAdsEnabled), getResources().getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
                                PremiumLicense.setStatus(getBaseContext(), true);
                                removePref(KEY_PREF_REMOVEADS);
                            }
                        }
                    }).build();
            mBillingClient.startConnection(billingClientStateListener);
        }
    }

    /**
     * With a ready client the purchase flow is launched for the main SKU. OK and USER_CANCELED
     * need no action here, because a completed purchase arrives through onPurchasesUpdated.
     * ITEM_ALREADY_OWNED restores the license on the spot, and any other code is shown to the
     * user. A client that is not ready is reconnected with the shared state listener, so the
     * owned-product check also runs again.
     */
    public void startInAppPurchase() {
        if (mBillingClient.isReady()) {
            BillingFlowParams.Builder flowParams = new BillingFlowParams.Builder()
                    .setSku(getMainSku())
                    .setType(BillingClient.SkuType.INAPP);
            final int responseCode = mBillingClient.launchBillingFlow(this, flowParams.build());
            switch (responseCode) {
                case BillingClient.BillingResponse.OK:
                case BillingClient.BillingResponse.USER_CANCELED:
                    break;
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                    String msg1 = String.format(getString(R.string.purchaseRestored) + " " + getString(R.string.noAdsEnabled), getResources().getString(R.string.app_name));
                    Toast.makeText(LockPreferences.this, msg1, Toast.LENGTH_LONG).show();
                    PremiumLicense.setStatus(this, true);
                    break;
                default:
                    Toast.makeText(LockPreferences.this, "Can't complete the purchase. Error " + responseCode + ". Please try later.", Toast.LENGTH_LONG).show();

            }

        } else {
            // Service disconnected. Retry
            mBillingClient.startConnection(billingClientStateListener);
            Toast.makeText(this, "Not ready, wait some moment", Toast.LENGTH_SHORT).show();
        }
    }

    public void consumeInApp() {
        // The token is built from the package name and the SKU joined by colons, with an "inapp"
        // prefix; the result code of the consume call is only shown as a toast.
        String purchaseToken = "inapp:" + getPackageName() + ":" + getMainSku();
        mBillingClient.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(String s, int i) {
                switch (i) {
                    case (BillingClient.BillingResponse.OK):
                        Toast.makeText(getBaseContext(), "Product successfully consumed", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        Toast.makeText(getBaseContext(), "Error " + i, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Set background color to this preference's container
     *
     * @param v
     * @param color
     */
    private void setBackgroundColor(View v, int color) {
        // Colors the view and, when its parent is also a View, the parent too; the instanceof
        // check rules out a null or non-View parent.
        v.setBackgroundColor(color);
        if (v.getParent() != null && v.getParent() instanceof View) {
            ((View) v.getParent()).setBackgroundColor(color);
        }

    }

    /**
     * Handle clicks on OptionsMenu items
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();
        // The action-bar home button, enabled in onCreate, closes the screen; every other item
        // goes to the default handling.
        if (id == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Handle clicks on back button
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when activity is shown again
     */
    @Override
    protected void onResume() {
        super.onResume();

        // A full refresh runs first, because settings may have changed while the activity was
        // paused and the change listener was not registered.
        refreshPreferencesStatus(null);

        /*
         * If the settings have been changed from outer locations (like the Settings app), refresh
         * our preferences.
         */
        SharedPreferences sp = Pref.getSharedPreferences(this);
        // Registered here and unregistered in onPause, so the listener exists only while the
        // screen is in the foreground.
        sp.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        /*
         * On API 26+ with a secured system lockscreen, show an error and let the user
         * open the system security settings.
         */
        if (tool.atLeast(Build.VERSION_CODES.O) && LaunchActivity.doesDeviceHaveSecuritySetup(getContext())) {
            // On API 26 and later, when LaunchActivity reports a device security setup, a dialog
            // that cannot be cancelled is shown on each resume; its OK button opens the system
            // security screens.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.securedLockscreenError));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openSystemSecurityLockscreen(getContext());
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Called when activity is put in background
     */
    @Override
    protected void onPause() {
        // The receiver created by checkNotificationState below API 18 is unregistered here;
        // brRegistered is cleared so the next check does not unregister it again.
        if (notificationReceiver != null) {
            unregisterReceiver(notificationReceiver);
            brRegistered = false;
        }

        super.onPause();

        SharedPreferences sp = Pref.getSharedPreferences(this);
        sp.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * Opens the notification settings screen.
     *
     * @param context
     */
    private void notificationSettings(Context context) {
        // Any failure to start the notification settings activity is logged and swallowed.
        try {
            context.startActivity(new Intent().setClass(context, NotificationSettings.class));
        } catch (Exception e) {
            fenrelia.logger.Log.e("notificationSettings", "Error starting notification settings", e.fillInStackTrace());
        }
    }

    /**
     * Apri Smart Launcher su Google Play
     */
    private void getSL() {
        // Opens the store page of a fixed package, with this app's package name as the referrer
        // source; a device without a store app gets a toast.
        try {
            startActivity(new Intent().setData(Uri.parse("market://details?id=" + "fenrelia.flowerfree" + "&referrer=utm_source%3D" + getPackageName())));
        } catch (ActivityNotFoundException ex) {
            fenrelia.logger.Log.w(TAG, "Play Store not available");
            Toast.makeText(getBaseContext(), "Play Store not available.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // The crypto store is released before the framework tears down the activity.
        mCryptoPreferences.destroy();
        super.onDestroy();
    }

    /**
     * Function called when clicked on the back button in the header.
     *
     * @param v
     */
    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * Sets up the preferences shown on the screen, removing the ones not available.
     */
    public void init() {
        /*
         * Disable the background change option when it's not allowed in the current version.
         */
        if (!getResources().getBoolean(R.bool.customBackground)) {
            // init can run more than once (screenOrientation calls it after each choice);
            // removePref does nothing for keys that are already gone, and the calendar entry is
            // added only when it is absent.
            removePref("LockscreenBackground");
        }

        if (getResources().getBoolean(R.bool.is_large_screen)) {
            removePref("disableSystemLockScreen");
        }

        removePref("developerCategory");

        // Lockscreen Enabled
        SwitchPreference lockScreenEnabled = (SwitchPreference) findPreference("key_standalone_enabled");
        // The switch exists only when onCreate kept the standalone entries; its listener stores
        // the new value and then enables or disables standalone mode.
        if (lockScreenEnabled != null) {
            lockScreenEnabled.setChecked(Pref.getBoolean(this, "key_standalone_enabled", true));
            lockScreenEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Pref.set(LockPreferences.this, "key_standalone_enabled", (boolean) newValue);
                    handleStandalone(LockPreferences.this, mCryptoPreferences, (boolean) newValue);
                    return true;
                }
            });
        }

        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH) && getResources().getBoolean(R.bool.nextEvent)) {
            // Inserisci le preferenze per i calendari solo in ics o superiore
            PreferenceCategory pc = (PreferenceCategory) findPreference("calendarsCategory");
            // The calendar selection entry is added to the calendars category only if the category
            // does not already hold it.
            CalendarSelectionPreference csp = new CalendarSelectionPreference(this, "pref_calendar_selected", getString(R.string.pref_calendar_selected_title));
            if (pc.findPreference("pref_calendar_selected") == null)
                pc.addPreference(csp);
        } else {
            removePref("calendarsCategory");
            removePref("pref_calendar_selected");
        }

        // Haptic Feedback
        CheckBoxPreference cpf = (CheckBoxPreference) findPreference("hapticFeedback");
        // Haptic feedback defaults to on when nothing is stored.
        boolean status = Pref.getBoolean(this, "hapticFeedback", true);

        cpf.setChecked(status);
        cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean status = (boolean) newValue;
                Pref.set(LockPreferences.this, "hapticFeedback", status);
                ((CheckBoxPreference) preference).setChecked(status);

                // Returning false stops the framework from applying and persisting the change
                // itself, so the value is stored only through Pref and the checkbox is updated by
                // hand on the line above.
                return false;
            }
        });

        // Music Control
        if (!getResources().getBoolean(R.bool.music_control)) {
            removePref("musicWidget");
        } else {
            cpf = (CheckBoxPreference) findPreference("musicWidget");

            status = Pref.getBoolean(this, "musicWidget", true);

            cpf.setChecked(status);
            cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean status = (boolean) newValue;
                    Pref.set(LockPreferences.this, "musicWidget", status);
                    ((CheckBoxPreference) preference).setChecked(status);

                    return false;
                }
            });
        }

        // The knock-off option exists only with the knockOff flag; whether the extra package is
        // installed is checked once here, when init runs.
        if (!getResources().getBoolean(R.bool.knockOff)) {
            removePref("knockOff");
        } else {
            cpf = (CheckBoxPreference) findPreference("knockOff");

            final boolean extraInstalled = tool.isInstalled(getBaseContext(), PLUGIN_EXTRA);

            status = Pref.getBoolean(this, "knockOff", false);

            cpf.setChecked(status);
            cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean status = (boolean) newValue;

                    // Turning the option on without the extra package opens its store page and
                    // returns true without storing anything through Pref; if no store app exists,
                    // a toast is shown and the change is refused.
                    if (status && !extraInstalled) {
                        /*
                         * Extra not installed: open its Play Store page.
                         */
                        try {
                            startActivity(new Intent().setData(Uri.parse("market://details?id=" + PLUGIN_EXTRA)));
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            fenrelia.logger.Log.w(TAG, "Play Store not available");
                            Toast.makeText(getBaseContext(), "Play Store not available.", Toast.LENGTH_SHORT).show();
                        }
                        return false;
                    } else {
                        Pref.set(LockPreferences.this, "knockOff", status);
                        ((CheckBoxPreference) preference).setChecked(status);

                        return false;
                    }
                }
            });
        }

        // Screen Orientation
        if (!getResources().getBoolean(R.bool.rotable)) {
            // Disable the screen rotation option if not allowed
            removePref("screenOrientation");
        } else {
            Preference p = findPreference("screenOrientation");

            String[] items = new String[]{getString(R.string.screenOrientationAuto), getString(R.string.screenOrientationPortrait), getString(R.string.screenOrientationLandscape)};
            // Portrait is the default orientation; the stored ActivityInfo constant is turned back
            // into a row of the sensor, portrait and landscape labels through tool.getIndex.
            int screenrotation = Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Orientation values: sensor, portrait, landscape
            int selector = tool.getIndex(new int[]{ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE}, screenrotation);

            p.setSummary(items[selector]);
        }

        /*
         * Torch shortcut
         */
        if (!getResources().getBoolean(R.bool.torch_shortcut) || !Torch.hasFlash(this)) {
            // The entry is removed when the torch_shortcut flag is off or Torch.hasFlash reports
            // no flash; either condition alone is enough.
            removePref("torchShortcut");
        } else {
            cpf = (CheckBoxPreference) findPreference("torchShortcut");

            status = Pref.getBoolean(this, "torchShortcut", true);

            cpf.setChecked(status);
            cpf.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    ((CheckBoxPreference) preference).setChecked((boolean) newValue);
                    Pref.set(LockPreferences.this, "torchShortcut", (boolean) newValue);
                    // Unlike the haptic and music handlers, this one returns true, so the
                    // framework also applies and persists the change in addition to the Pref
                    // write.
                    return true;
                }
            });
        }

        if (!getResources().getBoolean(R.bool.securitySystem)) {
            // Remove the security option if not allowed
            removePref("SecurityPanel");
        } else {
            // This summary is a first value only; refreshPreferencesStatus, called at the end of
            // init, replaces it with text based on the PIN and the system lock state.
            if (Pref.isSecured(this)) {
                findPreference("SecurityPanel").setSummary("Enabled");
            } else {
                findPreference("SecurityPanel").setSummary("Disabled");
            }
        }

        if (!getResources().getBoolean(R.bool.notifications)) {
            // Notification support is disabled in this version
            removePref("pluginNotification");
            removePref("buildInNotification");
            removePref("musicWidget");
        } else {
            // With built-in notification support the plugin entry is removed, and the
            // notifications checkbox only sends the user to grant access; it returns false, so the
            // box changes only when checkNotificationState finds access granted.
            if (getResources().getBoolean(R.bool.inLibrary)) {
                // Built-in notification support
                removePref("pluginNotification");

                CheckBoxPreference notifications = (CheckBoxPreference) findPreference("notifications");

                notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        boolean enable = (Boolean) newValue;
                        askUserToEnableNotifications(enable);
                        return false;
                    }
                });
            } else {
                // Plugin notification support
                removePref("buildInNotification");

            }
        }

        // Checked after all the removals above, so the features category is dropped only when
        // every entry in it was removed.
        if (((PreferenceCategory) findPreference("features")).getPreferenceCount() == 0) {
            removePref("features");
        }
        refreshPreferencesStatus(null);
    }

    /**
     * On API 18 and later the system notification-listener settings are opened, with a toast when
     * the user is turning notifications on; older APIs show the notifier tutorial, passing the
     * same flag.
     */
    private void askUserToEnableNotifications(boolean force) {
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            final Intent notificationListenerSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(notificationListenerSettings);

            /*
             * If "enable notifications" was checked, ask the user to enable this app.
             */
            if (force)
                Toast.makeText(this, "Please, enable " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
        } else {
            NotificationPreferences.showTutorial(LockPreferences.this, force);
        }
    }

    /**
     * Updates the notifications checkbox with the current notification access state.
     * Below API 18 the state is checked by posting a test notification.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkNotificationState() {
        // Called at the end of each summary refresh, including refreshes for unrelated keys, and
        // it requires the "notifications" checkbox to be on the screen.
        CheckBoxPreference p = (CheckBoxPreference) findPreference("notifications");

        // From API 18 access is known directly: the box is checked when this package is in the
        // enabled-listener set, and the notificationPluginEnabledOnce flag is reset once access is
        // granted.
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            p.setSummary(R.string.ExtraNotificationSummary43);

            Set<String> enabledListeners = NotificationManagerCompat.getEnabledListenerPackages(getBaseContext());
            boolean stateEnabled = enabledListeners.contains(getPackageName());

            p.setChecked(stateEnabled);

            // notifiche abilitate, metto preferenza a false
            if (stateEnabled) {
                pref.set(this, "notificationPluginEnabledOnce", false);
            }
        } else // Gingerbread Version
        {
            // Below API 18 the state cannot be queried, so the box starts unchecked and a test
            // notification is posted; a notification listener can report back through the
            // broadcast registered here.
            p.setChecked(false);

            if ((notificationReceiver != null) && (brRegistered)) {
                unregisterReceiver(notificationReceiver);
                brRegistered = false;
            }
            // When the confirmation broadcast arrives, the box is checked and the
            // notificationPluginEnabledOnce flag is reset.
            notificationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    CheckBoxPreference cpf = (CheckBoxPreference) findPreference("notifications");
                    cpf.setChecked(true);
                    pref.set(LockPreferences.this, "notificationPluginEnabledOnce", false);
                }
            };
            IntentFilter intentFilter = new IntentFilter("fenrelia.smartlauncher.notificationListenerOk");
            registerReceiver(notificationReceiver, intentFilter);
            brRegistered = true;

            // The test notification uses a transparent icon and a custom RemoteViews layout, and
            // sets defaults to zero so no sound, vibration or light is added.
            final Notification n = new Notification(fenrelia.smartlauncher.notifier.library.R.drawable.transparent, "Checking notification status", 100);
            n.defaults = 0;
            n.contentView = new RemoteViews(getPackageName(), R.layout.notification);
            final Intent i = new Intent(this, NotificationPreferences.class);

            final Handler h = new Handler();
            // The notification is posted under tag "notificationTest" with id 50 and then all of
            // this app's notifications are cancelled right away; a SecurityException from the
            // manager is caught.
            h.post(new Runnable() {
                public void run() {
                    try {
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify("notificationTest", 50, n);
                        notificationManager.cancelAll();
                    } catch (SecurityException e) {
                        e.fillInStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Set up a checkbox Preference
     *
     * @param key      preference key name
     * @param def      The preference's value default.
     * @param listener optional OnPreferenceChangeListener
     */
    private void setCheckBox(String key, boolean def, Preference.OnPreferenceChangeListener listener) {
        // The listener is attached before setChecked, so it is in place when the stored value, or
        // def if none is stored, is applied to the checkbox.
        CheckBoxPreference cpf = (CheckBoxPreference) findPreference(key);
        cpf.setOnPreferenceChangeListener(listener);
        cpf.setChecked(Pref.getBoolean(this, key, def));
    }

    /**
     * Color your preference icons!!
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void colorIcons() {
        // Maps preference keys to drawable resources; a key whose preference has been removed is
        // skipped by the null check in the loop below.
        WeakHashMap<String, Integer> items = new WeakHashMap<String, Integer>();

        items.put("LockscreenBackground", R.drawable.ic_now_wallpaper_white_48dp);
        items.put("ClockFormat", R.drawable.pref_timeformat);
        items.put("DelayOnStart", R.drawable.ic_history_white_48dp);
        items.put("statusBarVisibility", R.drawable.pref_statusbar);
        items.put("screenOrientation", R.drawable.ic_screen_lock_rotation_white_48dp);
        items.put("hapticFeedback", R.drawable.pref_hapticfeedback);
        items.put("disableSystemLockScreen", R.drawable.pref_systemlock);

        items.put("show_calendar", R.drawable.pref_calendar);
        items.put("notifications", R.drawable.pref_notification);
        // Music Control
        items.put("musicWidget", R.drawable.ic_play_circle_outline_white_48dp);
        items.put("torchShortcut", R.drawable.ic_flash_on_white_48dp);
        items.put("knockOff", R.drawable.ic_knockoff);

        // Developer
        items.put("developerOptions", R.drawable.pref_developer);

        // Alarm
        items.put("next_alarm", R.drawable.pref_alarm);

        // Security
        items.put("SecurityPanel", R.drawable.ic_security_white_48dp);

        // Billing
        items.put("removeAds", R.drawable.pref_unlock);

        // Adchoices
        items.put("adchoices", R.drawable.pref_adchoices);
        items.put("info", R.drawable.ic_info_outline_white_48dp);

        for (String key : items.keySet()) {

            Preference p = findPreference(key);

            if (p != null) {
                Drawable d = getResources().getDrawable(items.get(key));
                if (d != null) {
                    // Each icon is tinted by multiplying it with the black87 color resource.
                    d.setColorFilter(getResources().getColor(R.color.black87), PorterDuff.Mode.MULTIPLY);
                    p.setIcon(d);
                }
            }
        }
        items.clear();

    }

    /**
     * Change preference summaries
     *
     * @param key the key which the preference should be refreshed. If null, every preference
     *            will be refreshed.
     */
    private void refreshPreferencesStatus(@Nullable String key) {
        // Lockscreen Enabled Summary
        if (key == null || key.equals("key_standalone_enabled")) {
            // The switch's checked state comes from the stored lockscreen URI, not from the
            // preference. It is on only if the URI parses and its component belongs to this
            // package, and any exception, such as a missing URI or component, counts as off. The
            // colored summary follows the stored "key_standalone_enabled" flag, which defaults to
            // true.
            SwitchPreference lock = (SwitchPreference) findPreference("key_standalone_enabled");
            if (lock != null) {
                boolean lockscreenEnabled;
                try {
                    Intent i = Intent.parseUri(mCryptoPreferences.getLockScreenUri(), 0);
                    lockscreenEnabled = getPackageName().equals(i.getComponent().getPackageName());
                } catch (Exception e) {
                    lockscreenEnabled = false;
                }

                final Spannable summary;
                if (Pref.getBoolean(this, "key_standalone_enabled", true)) {
                    summary = new SpannableString(getResources().getString(R.string.standaloneEnabledSummaryOn));
                    summary.setSpan(new ForegroundColorSpan(0xFF117FFC), 0, summary.length(), 0);
                } else {
                    summary = new SpannableString(getResources().getString(R.string.standaloneEnabledSummaryOff));
                    summary.setSpan(new ForegroundColorSpan(0xFFF44336), 0, summary.length(), 0);
                }
                lock.setChecked(lockscreenEnabled);
                lock.setSummary(summary);
            }
        }

        // ClockFormat summary
        if (key == null || key.equals("ClockFormat")) {
            Preference p = findPreference("ClockFormat");
            if (p != null) {
                // The stored index chooses the label directly, so the stored value has to be 0, 1
                // or 2.
                int selector = Pref.getInt(this, "ClockFormat", 0);
                String[] items = new String[]{getString(R.string.auto), "12 hours (am/pm)", "24 hours"};
                String summary = items[selector];

                p.setSummary(summary);
            }
        }
        // Statusbar
        if (key == null || key.equals("statusBarVisibility")) {
            Preference p = findPreference("statusBarVisibility");
            if (p != null) {
                // With a secured system lockscreen the status bar option is disabled and explains
                // why; otherwise the stored index, default STATUSBAR_HIDDEN, picks its label from
                // the resource array.
                boolean secured = LaunchActivity.isSecuredLockscreenEnabled(this);

                if (secured) {
                    // If there is a security password set, it's not possible to select if
                    // the statusbar is visible
                    p.setEnabled(false);
                    p.setSummary("Not available if your device is protected by PIN/password/fingerprints");
                } else {
                    p.setEnabled(true);
                    int selector = Pref.getInt(this, "statusBarVisibility", STATUSBAR_HIDDEN);
                    String summary = getResources().getStringArray(R.array.statusbaroptions)[selector];

                    p.setSummary(summary);

                }
            }
        }

        // Security panel
        if (key == null || key.equals(Pref.KEY_SECURITYSYSTEM)) {
            Preference p = findPreference("SecurityPanel");
            // The summary reads enabled when either this app's PIN is set or the system lockscreen
            // is secured, and disabled only when neither holds.
            if (p != null) {
                // Disabled only if neither our PIN nor a secured system lockscreen is set
                if (!mCryptoPreferences.isPinSet() &&
                        !LaunchActivity.isSecuredLockscreenEnabled(this)) {
                    p.setSummary(R.string.disabled);
                } else {
                    p.setSummary(R.string.enabled);
                }
            }
        }

        // Delay on start
        if (key == null || key.equals("DelayOnStart")) {
            Preference p = findPreference("DelayOnStart");
            if (p != null) {
                // The stored value is a number from this list, not a row index. For example, a
                // stored 30 is found at index 3 and shows the fourth label, while 0 shows the
                // R.string.none label.
                int[] values = new int[]{0, 5, 15, 30, 60};
                String[] items = new String[values.length];

                items[0] = getString(R.string.none);
                for (int i = 1; i < items.length; i++) {
                    items[i] = getResources().getQuantityString(R.plurals.calendar_template_seconds, values[i], values[i]);
                }

                int selector = Pref.getInt(this, "DelayOnStart", 0);
                int selected = tool.getIndex(values, selector);

                p.setSummary(items[selected]);
            }
        }

        // Calendar selection
        if (key == null || key.equals("pref_calendar_selected")) {
            Preference p1 = findPreference("pref_calendar_selected");
            if (p1 != null) {
                CalendarHelper ch = new CalendarHelper(this);
                // The summary is the plural template filled with the number of selected calendars
                // and the total number of calendars, with the selected count choosing the plural
                // form.
                int maxCalendar = CalendarHelper.getAllCalendars(this).size();
                int activeCalendar = ch.getSelectedCalendars().size();

                String newSummary = getResources().getQuantityString(R.plurals.pref_calendar_selected_summary_template, activeCalendar, activeCalendar, maxCalendar);
                p1.setSummary(newSummary);
                // Ties the calendar selection entry to the "show_calendar" entry through
                // setDependency.
                p1.setDependency("show_calendar");
            }
        }


        // Notifications
        checkNotificationState();
    }

    /**
     * Handle a preference tree click by dispatching to individual view click methods.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Returning true marks the click as handled here; keys without a case return false so the
        // framework handles them.
        switch (preference.getKey()) {
            case "LockscreenBackground":
                selectWallpaper();
                break;
            case "statusBarVisibility":
                statusBarVisibility();
                break;
            case "screenOrientation":
                screenOrientation();
                break;
            case "NotificationSettings":
                notificationSettings(this);
                break;
            case "ClockFormat":
                clockFormat(this);
                break;
            case "disableSystemLockScreen":
                disableSystemLockscreen(this);
                break;
            case "DelayOnStart":
                selectDelayValue();
                break;
            case "show_calendar":
                handleCalendarsShow(preference);
                break;
            case "next_alarm":
                handleAlarmShow(preference);
                break;
            // The choice is made in order: a PIN of this app opens the built-in security settings;
            // on API 26 and later the built-in settings open in any case; a secured system
            // lockscreen opens the system security screens; otherwise the user picks between the
            // two.
            case "SecurityPanel":
                // If a pin is set in this system, open that menu.
                if (mCryptoPreferences.isPinSet()) {
                    openBuildInSecuritySettings(this);
                    // On API 26+ always open the build-in settings
                } else if (tool.atLeast(Build.VERSION_CODES.O)) {
                    openBuildInSecuritySettings(this);
                    // Otherwise, detect if there is a lockscreen set from system.
                    // If it is set, open the system security settings.
                } else if (LaunchActivity.isSecuredLockscreenEnabled(this)) {
                    openSystemSecurityLockscreen(this);
                    // Otherwise let the user choose the security system
                } else {
                    choiceSecuritySystem(this);
                }
                break;
            case "key_standalone_notification_persistent":
                handleStandalonePersistent((CheckBoxPreference) preference);
                break;
            case "getSL":
                getSL();
                break;
            case "info":
                showInfo();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Create a windown to choose the security system we will use to lock our lockscreen
     */

    private void choiceSecuritySystem(final Context context) {
        // Row 0 opens the system security screens and row 1 the built-in security settings; the
        // dialog is dismissed after either choice.
        final MaterialDialogBuilder builder = new MaterialDialogBuilder(context);
        builder.setTitle(R.string.security);

        builder.setAdapter(new String[]{"System lock (recommended)", "Build-in"}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                switch (i) {
                    case 0:
                        openSystemSecurityLockscreen(context);
                        break;
                    case 1:
                        openBuildInSecuritySettings(context);
                        break;
                }
                builder.dismiss();
            }
        });
        builder.show();
    }

    private void handleCalendarsShow(Preference preference) {
        // The framework toggles the checkbox before this tree-click callback runs, so the state
        // read here is the new one and is copied to the show-events key.
        if (((CheckBoxPreference) preference).isChecked()) {
            Pref.set(getBaseContext(), Pref.KEY_SHOW_EVENTS, true);
        } else {
            Pref.set(getBaseContext(), Pref.KEY_SHOW_EVENTS, false);
        }
    }

    private void handleAlarmShow(Preference preference) {
        // Copies the new checked state of the next-alarm checkbox to the next-alarm key, in the
        // same way as the calendar handler.
        if (((CheckBoxPreference) preference).isChecked()) {
            Pref.set(getBaseContext(), Pref.KEY_NEXT_ALARM, true);
        } else {
            Pref.set(getBaseContext(), Pref.KEY_NEXT_ALARM, false);
        }
    }

    /**
     * Toogle visibility of the notification which remains on status bar until we are on our lockscreen
     *
     * @param preference
     */
    private void handleStandalonePersistent(CheckBoxPreference preference) {
        // Turning the option on restarts the host service with a stop and then a start; turning it
        // off only sends another start to the running service.
        if (preference.isChecked()) {
            Pref.set(getBaseContext(), "key_standalone_notification_persistent", true);
            // Restart the host service
            stopService(new Intent(this, LockscreenHostService.class));
            startService(new Intent(this, LockscreenHostService.class));
        } else {
            Pref.set(getBaseContext(), "key_standalone_notification_persistent", false);
            startService(new Intent(this, LockscreenHostService.class));
        }
    }

    private void openBuildInSecuritySettings(Context context) {
        // Opens the built-in security settings with the "fromSmartLocker" extra set to false.
        Intent i = new Intent(context, SecurityPreferences.class);
        i.putExtra("fromSmartLocker", false);
        startActivity(i);
    }

    public String getScreenModeTitle(int screenModeCode) {
        String title;
        // Turns a background mode code into its dialog label; any other code gives an empty
        // string.
        switch (screenModeCode) {
            case BACKGROUND_MODE_DEFAULT:
                title = getString(R.string.Default);
                break;
            case BACKGROUND_MODE_CUSTOM:
                title = getString(R.string.pickaPicture);
                break;
            case BACKGROUND_MODE_AS_HOME:
                title = getString(R.string.bgAsHomescreen);
                break;
            case BACKGROUND_MODE_TRANSPARENT:
                title = getString(R.string.transparent);
                break;
            default:
                title = "";
                break;
        }
        return title;
    }

    /**
     * Shows a dialog to choose the lockscreen background.
     */
    public void selectWallpaper() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(R.string.lockscreenBackgroundTitle);

        // Checks if the user has a live wallpaper as default
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // A non-null wallpaper info means the home screen runs a live wallpaper, and in that case
        // the as-home choice is not offered.
        boolean hasLiveWallpaper = wpm.getWallpaperInfo() != null;

        // Checks if the transparent wallpaper feature is enabled
        boolean hasTransparentWallpaper = getResources().getBoolean(R.bool.transparentWallpaper);

        // Rows are built from this list, and the click handler maps the row index back through it,
        // so labels and codes stay aligned whatever options are left out. For example, with the
        // transparent flag set and a live wallpaper present the list is default, custom,
        // transparent, and row 2 gives TRANSPARENT.
        final ArrayList<Integer> values = new ArrayList<>();
        values.add(BACKGROUND_MODE_DEFAULT);
        values.add(BACKGROUND_MODE_CUSTOM);
        if (hasTransparentWallpaper) {
            values.add(BACKGROUND_MODE_TRANSPARENT);
        }
        if (!hasLiveWallpaper) {
            values.add(BACKGROUND_MODE_AS_HOME);
        }

        ArrayList<String> items = new ArrayList<>();
        for (int value : values) {
            items.add(getScreenModeTitle(value));
        }

        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                switch (values.get(which)) {
                    case BACKGROUND_MODE_DEFAULT:
                        Pref.setInt(LockPreferences.this, "LockscreenBackground", BACKGROUND_MODE_DEFAULT);
                        break;
                    case BACKGROUND_MODE_CUSTOM:
                        fenrelia.logger.Log.d(TAG, "BACKGROUND_MODE_CUSTOM");
                        // With the editBackground flag, custom pictures are handled by
                        // WallpaperPreferences; otherwise a picker is started, and
                        // onActivityResult receives its result under the request code matching the
                        // API level.
                        if (getResources().getBoolean(R.bool.editBackground)) {
                            startActivity(new Intent(getBaseContext(), WallpaperPreferences.class));

                        } else {
                            try {
                                Intent intent = new Intent();
                                if (tool.atLeast(Build.VERSION_CODES.KITKAT)) {
                                    Intent i1 = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    startActivityForResult(i1, SELECT_PICTURE_KITKAT);

                                } else {
                                    intent.setType("image/*"); // gallery
                                    intent.setAction(Intent.ACTION_GET_CONTENT);

                                    startActivityForResult(intent, SELECT_PICTURE);
                                }
                            } catch (ActivityNotFoundException e) {
                                // Shown when no app can answer the picker intent; its positive
                                // button opens a store search for gallery apps.
                                final MaterialDialogBuilder builder = new MaterialDialogBuilder(LockPreferences.this);
                                builder.setMessage("We did't find any able to pick an image. We suggest to search for a gallery app from Play Store.");
                                builder.setPositiveButton("Search", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        final Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("market://search?q=gallery"));
                                        startActivity(i);
                                        builder.dismiss();
                                    }
                                });
                                builder.setNegativeButton();
                                builder.show();
                            }
                        }
                        break;
                    case BACKGROUND_MODE_AS_HOME:
                        setBackgroundAsHome();
                        break;
                    case BACKGROUND_MODE_TRANSPARENT:
                        Pref.setInt(getBaseContext(), "LockscreenBackground", BACKGROUND_MODE_TRANSPARENT);
                        break;
                }
            }
        });
        builder.create().show();
    }

    /**
     * Set Wallpaper as Home
     * A SecurityException is caught when access to the home wallpaper is denied
     */
    private void setBackgroundAsHome() {
        try {
            // Request home wallpaper
            WallpaperManager wpm = WallpaperManager.getInstance(getBaseContext());
            // The home wallpaper is read as a Drawable, turned into a bitmap, and passed to the
            // overlay prompt; a SecurityException from the wallpaper manager shows a message
            // instead.
            Drawable d = wpm.getDrawable();
            startAsyncWallpaper(tool.drawableToBitmap(d));
        } catch (SecurityException e) {
            tool.showMessage(this, "The system didn't allowed this app to access your home screen wallpaper. Try using a picture.");
            return;
        }
    }

    /**
     * Opens the app info dialog.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void showInfo() {
        Drawable ic_launcher;

        // Builds the about dialog from an inflated layout holding the launcher icon, the version
        // text and creator string, a credits button, and a licenses button when the asset exists.
        MaterialDialogBuilder mbuilder = new MaterialDialogBuilder(this);
        LayoutInflater inflater = mbuilder.getDialog().getLayoutInflater();
        View popup_layout = inflater.inflate(R.layout.dialog_infoversion, null);

        // From API 15 the launcher icon is loaded for twice the density that tool.getDpi reports;
        // older APIs use the default density.
        if (tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
            ic_launcher = getResources().getDrawableForDensity(R.drawable.ic_launcher, tool.getDpi(this) * 2);
        else
            ic_launcher = getResources().getDrawable(R.drawable.ic_launcher);

        View icon = popup_layout.findViewById(R.id.icon);

        ((ImageView) icon).setImageDrawable(ic_launcher);
        icon.setOnClickListener(new View.OnClickListener() {
            int i = 0;

            public void onClick(View v) {
                // The click counter is compared with 1 plus a random value below 5 that is drawn
                // again on each click. The second click fires only when the draw is under 0.2, and
                // the sixth click fires in every case, since 6 is greater than any value below 6.
                // The handler then starts an activity for a fixed web address.
                if (++i > 1 + Math.random() * 5) easterEgg();
            }

            private void easterEgg() {
                Intent i = new Intent().setData(Uri.parse("http://en.wikipedia.org/wiki/Manfredonia"));
                startActivity(i);
            }
        });

        try {
            // Opening the licenses asset only tests that it exists; the licenses button is added
            // only when this succeeds.
            getAssets().open("licenses.xml");

            mbuilder.setNeutralButton(getString(R.string.licences), new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    showLicenses();
                }
            });
        } catch (Exception e) {
            fenrelia.logger.Log.e(TAG, "showInfo ", e.fillInStackTrace());

        }

        mbuilder.setPositiveButton(getString(R.string.credits), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showCredits();
            }
        });

        // The version line is HTML with a break tag before the creator string, and the translator
        // row is hidden.
        TextView infoversion = popup_layout.findViewById(R.id.infoversion);
        infoversion.setText(Html.fromHtml("Version: " + tool.getVersion(this) + "<br/>" + getString(R.string.creator)));

        TextView translator = popup_layout.findViewById(R.id.translator);
        translator.setVisibility(View.GONE);

        mbuilder.setContent(popup_layout);
        mbuilder.show();
    }

    private void showLicenses() {
        try {
            final MaterialDialogBuilder materialb = new MaterialDialogBuilder(LockPreferences.this);
            materialb.setTitle(getString(R.string.licences));

            String text;

            InputStream is;
            is = getAssets().open("licenses.xml");

            // The asset is read into a buffer sized by available() with a single read call,
            // decoded with the platform charset and rendered as HTML with clickable links; any
            // failure gives an "error" toast.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            text = new String(buffer);

            materialb.setMessage(Html.fromHtml(text));
            materialb.getMessage().setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            materialb.getMessage().setMovementMethod(LinkMovementMethod.getInstance());
            materialb.setNegativeButton(getString(R.string.back), new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    materialb.dismiss();
                }
            });
            materialb.show();
        } catch (Exception e1) {
            Toast.makeText(LockPreferences.this, "error", Toast.LENGTH_SHORT).show();
        }
    }

    private void showCredits() {
        // The credits text is HTML starting with the app name and is shown in a dialog with a back
        // button.
        String text = getString(R.string.app_name) + " is an italian app developed by Example Studio.<br/><br/><b>Alex Morgan</b><br/><small>CEO</small><br/><br/><b>Jamie Rivers</b><br/><small>Art Director & UI/UX</small><br/><br/><b>Sam Porter</b><br/><small>Software developer & Sysadmin</small>";
        final MaterialDialogBuilder mbuilder = new MaterialDialogBuilder(this);
        mbuilder.setTitle(getString(R.string.credits));
        mbuilder.setMessage(Html.fromHtml(text));
        mbuilder.setNegativeButton(getString(R.string.back), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mbuilder.dismiss();
            }
        });
        mbuilder.show();
    }

    /**
     * Show a dialog that lets the user choose the statusbar visibility
     */
    private void statusBarVisibility() {
        AlertDialog.Builder builder = tool.createBuilder(this);

        builder.setTitle(getResources().getString(R.string.statusBarTitle));

        // The dialog opens on the stored index, default STATUSBAR_HIDDEN; the chosen row is stored
        // as a decimal string and read back later with Pref.getInt.
        int selector = Pref.getInt(this, "statusBarVisibility", STATUSBAR_HIDDEN);

        builder.setSingleChoiceItems(getResources().getStringArray(R.array.statusbaroptions), selector, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Pref.set(LockPreferences.this, "statusBarVisibility", "" + item);
                dialog.cancel();
            }
        });

        builder.create().show();
    }

    private void selectDelayValue() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(getResources().getString(R.string.delayOnStartTitle));

        // These values must match the list in refreshPreferencesStatus, because the value is
        // stored here and its label is found there by position.
        final int[] values = new int[]{0, 5, 15, 30, 60};

        String[] items = new String[values.length];

        items[0] = getString(R.string.none);
        for (int i = 1; i < items.length; i++) {
            items[i] = getResources().getQuantityString(R.plurals.calendar_template_seconds, values[i], values[i]);
        }

        int selector = Pref.getInt(this, "DelayOnStart", 0);
        int selected = tool.getIndex(values, selector);

        builder.setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The value at the chosen row is stored, not the row. For example, row 2 stores
                // 15.
                int newvalue = values[item];
                Pref.setInt(LockPreferences.this, "DelayOnStart", newvalue);
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    /**
     * Show a dialog that lets the user choose the lockscreen orientation.
     */
    private void screenOrientation() {
        AlertDialog.Builder b = tool.createBuilder(this);

        String[] items = new String[]{getString(R.string.screenOrientationAuto), getString(R.string.screenOrientationPortrait), getString(R.string.screenOrientationLandscape)};
        // Orientation values: sensor, portrait, landscape
        final int[] values = new int[]{ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE};
        b.setTitle(getResources().getString(R.string.screenOrientationTitle));
        // The checked row is found by looking up the stored orientation constant, default
        // portrait, in values; the chosen constant is stored as a decimal string.
        int screenrotation = Pref.getInt(this, "screenOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int selector = tool.getIndex(values, screenrotation);

        b.setSingleChoiceItems(items, selector, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Pref.set(LockPreferences.this, "screenOrientation", "" + values[item]);
                dialog.cancel();
                // init is run again after a choice so that the orientation summary, which only
                // init sets, shows the new value.
                init();
            }
        });
        b.create().show();
    }

    /*
     * As now, this is called when the user select the wallpaper with the "SelectPicture" activity
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Each request code gets its bitmap its own way: the "data" extra for the custom-picture
        // code, the media file path for the pre-KitKat picker, and a direct stream decode for the
        // KitKat picker. A null data intent returns early. Unknown codes or failed decodes leave
        // bitmap null, so nothing is applied.
        Uri originalUri;
        Bitmap bitmap = null;
        switch (requestCode) {

            case RETCODE_PICK_CUSTOM_PICTURE:
                if (null != data) {
                    bitmap = data.getParcelableExtra("data");
                } else {
                    return;
                }
                break;
            case SELECT_PICTURE:
                if (null != data) {
                    originalUri = data.getData();
                    try {
                        String picturePath = getPath(originalUri);
                        fenrelia.logger.Log.d(TAG, "Image Path : " + picturePath);

                        bitmap = tool.fixRotationBitmap(picturePath);

                    } catch (Exception e) {
                        fenrelia.logger.Log.e(TAG, "onActivityResult() error ", e.fillInStackTrace());
                    }
                } else {
                    return;
                }
                break;
            case SELECT_PICTURE_KITKAT:
                if (null != data) {
                    originalUri = data.getData();

                    try {
                        bitmap = decodeUri(originalUri);
                    } catch (Exception e1) {
                        e1.fillInStackTrace();
                    }
                } else {
                    return;
                }
                break;
        }

        // Any decoded bitmap goes through the overlay prompt before it is applied.
        if (bitmap != null) {
            fenrelia.logger.Log.d(TAG, "Wall " + bitmap.getHeight() + "/" + bitmap.getWidth());
            startAsyncWallpaper(bitmap);
        }
    }

    private void startAsyncWallpaper(final Bitmap bitmap) {
        final AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setTitle(R.string.lockscreenBackgroundTitle);
        builder.setMessage(R.string.improve_readability_message);
        // Yes passes the overlay color 0x33000000; No passes 0, which AsyncSetWallpaper replaces
        // with the R.integer.overlaycolor resource.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncSetWallpaper().execute(LockPreferences.this, bitmap, 0x33000000);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new AsyncSetWallpaper().execute(LockPreferences.this, bitmap, 0);
            }
        });
        builder.show();
    }

    /**
     * Starts decoding at full size, with a sample size of 1.
     */
    private Bitmap decodeUri(Uri urilink) {
        return decodeUri(urilink, 1);
    }

    /**
     * Transform a Uri to Bitmap, halving the sample size on OutOfMemoryError
     *
     * @param urilink
     * @return the decoded bitmap, or null
     */
    private Bitmap decodeUri(Uri urilink, int inSampleSize) {
        Bitmap bitmap = null;
        try {
            // On OutOfMemoryError the decode is retried with twice the sample size, giving the
            // steps 1, 2, 4, 8, 16. The next step, 32, goes past the limit and returns null, and
            // any other exception also gives null.
            if (inSampleSize > 16) return null;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inSampleSize = inSampleSize;
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(urilink), null, option);
        } catch (OutOfMemoryError e) {
            bitmap = decodeUri(urilink, inSampleSize * 2);
        } catch (Exception e) {
            // Ignore
        }
        return bitmap;
    }

    /*
     * Get a files path.
     */
    public String getPath(Uri uri) {
        // Queries the media DATA column for the URI and returns the value in the first row.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Utility function used to remove a preference if present.
     *
     * @param key The preference to be removed
     */
    private void removePref(CharSequence key) {
        /*
         * The master Preference (i.e. the one contained by the PreferenceScreen) can be removed
         * directly, while only the containing preference can be removed from a category, as
         * android:Preference class lacks a removePreference method. Therefore, we have to find
         * it's parent before.
         */
        Preference preference = findPreference(key);
        // The preference is first removed from the screen's top level; if that fails, every
        // top-level category is asked to remove it. Entries nested deeper than one category are
        // not reached, and a key that is not found does nothing.
        if (preference != null) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            // This only finds the master preference
            if (!preferenceScreen.removePreference(preference)) {
                // Now get the container to remove this preference
                for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                    if (preferenceScreen.getPreference(i) instanceof PreferenceCategory) {
                        ((PreferenceCategory) preferenceScreen.getPreference(i)).removePreference(preference);
                    }
                }
            }
        }
    }

    /**
     * Parameters are the context, the bitmap and an optional Integer overlay color; the
     * preparation runs in the background while a progress dialog that cannot be cancelled is
     * shown.
     */
    class AsyncSetWallpaper extends AsyncTask<Object, Integer, Boolean> {

        ProgressDialog pd;

        /**
         * The dialog is created and shown on the UI thread before the background work starts, and
         * onPostExecute dismisses it.
         */
        protected void onPreExecute() {
            pd = new ProgressDialog(LockPreferences.this, AlertDialog.THEME_HOLO_LIGHT);
            pd.show();
            pd.setMessage("Setting wallpaper");
            pd.setCancelable(false);
            pd.setIndeterminate(true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // A missing third parameter, or a value of 0, selects the R.integer.overlaycolor
            // resource. For example, the two-parameter call from onCreate and the No answer in
            // startAsyncWallpaper both use it.
            final int overlaycolor;
            // The overlay color is optional: without it the default one is used
            if (params.length < 3 || (Integer) params[2] == 0)
                overlaycolor = getResources().getInteger(R.integer.overlaycolor);
            else
                overlaycolor = (Integer) params[2];
            // The Boolean returned by WallpaperHelper.prepareWallpaper decides which toast is
            // shown; false is reported to the user as a wallpaper too large for the device.
            return WallpaperHelper.prepareWallpaper((Context) params[0], (Bitmap) params[1], overlaycolor);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                pd.dismiss();
            } catch (Throwable e) {

            }
            // Errors while dismissing the dialog are ignored so that the result is still reported.
            if (result)
                Toast.makeText(LockPreferences.this, "Done", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(LockPreferences.this, "This wallpaper is too large for this device", Toast.LENGTH_SHORT).show();

            // When the activity was opened only to set a wallpaper, it finishes after reporting.
            // The application's bitmap cache is then cleared in every case, assuming the
            // application object is a LockscreenContext.
            if (INTENT_SETWALLPAPER.equals(getIntent().getAction())) {
                LockPreferences.this.finish();
            }
            ((LockscreenContext) getApplicationContext()).getBitmapCache().evictAll();
            super.onPostExecute(result);
        }
    }
}
