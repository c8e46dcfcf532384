package fenrelia.smartlauncher.notifier;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;

import fenrelia.smartlauncher.library.pref;
import fenrelia.library.tool;
import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.preferences.BlacklistActivity;

import java.util.Set;

/**
 * Started with ACTION_CHECK_NOTIFICATION, this screen only prompts for notification access and
 * closes. Otherwise it shows the pref_notify screen.
 */
public class NotificationPreferences extends PreferenceActivity {

    String action;
    static final String ACTION_CHECK_NOTIFICATION = "fenrelia.checknotifications";
    BroadcastReceiver br;
    /**
     * Lowest launcher versionCode accepted. Below it the upgrade dialog is shown.
     */
    int neededcode = 72;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!manageStart()) {
            initPrefOldVersion(savedInstanceState);
        }
    }

    /**
     * Returns true when the check action was handled, and then no preferences are loaded. A null
     * action becomes an empty string so that later equals calls don't throw.
     */
    private boolean manageStart() {
        action = "n";
        try {
            action = getIntent().getAction();
            if (action == null) {
                action = "";
            }
        } catch (Exception e) {
        }

        // Below 4.3 the check action falls through to the full preference screen.
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && action.equals(ACTION_CHECK_NOTIFICATION)) {
            // NotificationListener sets this flag when it is created. Without it the listener has
            // never run, so the user is sent to the listener settings.
            if (!pref.getBoolean(this, "KEY_FIRSTENABLED", false)) {
                AlertDialog.Builder builder = tool.createBuilder(this);
                builder.setMessage(getString(R.string.enableNotification));
                builder.setPositiveButton(getString(R.string.next), new DialogInterface.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        startActivity(intent);
                        getWindow().getDecorView().setVisibility(View.GONE);
                        finish();

                    }
                });

                // The dialog can't be cancelled, so Next is the only way out.
                builder.setCancelable(false);
                builder.show();
            } else {
                finish();
            }
            return true;
        }
        return false;
    }

    public void initPrefOldVersion(Bundle savedInstanceState) {
        addPreferencesFromResource(R.xml.pref_notify);

        CheckBoxPreference callSms = (CheckBoxPreference) findPreference("CallSMSNotification");
        callSms.setChecked(pref.getBoolean(this, "CallSMSNotification", true));

        CheckBoxPreference extraNotification = (CheckBoxPreference) findPreference("ExtraNotification");
        // Returns false so a click never toggles the box. Its state comes from
        // checkAccessibilityState.
        extraNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Below 4.3 there is no listener settings screen, so an explanation is shown
                // instead.
                if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    startActivity(intent);
                } else {
                    showTutorial(NotificationPreferences.this, true);
                }
                return false;
            }
        });

    }

    @Override
    @Deprecated
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        switch (preference.getKey()) {
            case "blackList":
                startActivity(new Intent(this, BlacklistActivity.class));
                break;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start the Background Service
        if (startService(new Intent(this, ContentResolversMonitor.class)) != null) {
        }

        // Skipped for the check action, because then no preferences are loaded and findPreference
        // would return null.
        if (!action.equals(ACTION_CHECK_NOTIFICATION))
            checkAccessibilityState();

    }

    /**
     * Checks the pro package first, then the free one. Returns true if either is installed, even
     * when it is below neededcode and the upgrade dialog was shown.
     */
    public boolean isSmartLauncherInstalled() {
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo("fenrelia.flowerpro", 0);
            if (pinfo.versionCode < neededcode) {
                showUpgrade();
            }
            return true;
        } catch (Exception e) {
        }

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo("fenrelia.flowerfree", 0);
            if (pinfo.versionCode < neededcode) {
                showUpgrade();
            }
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    public void showUpgrade() {
        AlertDialog.Builder builder = tool.createBuilder(this);
        builder.setMessage("You need to Upgrade SmartLauncher");
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * True only when accessibility is on (the setting equals 1) and the colon-separated list of
     * enabled services holds the package name plus "/.NoficationService", compared ignoring case.
     * For example, "a/.B:<package>/.NoficationService" matches. A missing setting counts as off.
     */
    public boolean isAccessibilityEnabled() {
        int accessibilityEnabled = 0;
        final String accessibilityServiceName = getPackageName() + "/.NoficationService";

        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Settings.SettingNotFoundException e) {
        }
        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                colonSplitter.setString(settingValue);
                while (colonSplitter.hasNext()) {
                    String accessibilityService = colonSplitter.next();
                    if (accessibilityService.equalsIgnoreCase(accessibilityServiceName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void checkAccessibilityState() {

        CheckBoxPreference extraNotification = (CheckBoxPreference) findPreference("ExtraNotification");

        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            extraNotification.setSummary(R.string.ExtraNotificationSummary43);
            // From 4.3 the box shows whether this package is an enabled listener.
            Set<String> notListeners = NotificationManagerCompat.getEnabledListenerPackages(getBaseContext());
            boolean stateEnabled = notListeners.contains(getPackageName());
            extraNotification.setChecked(stateEnabled);
        } else {
            // Below 4.3 the box starts unchecked. It is ticked only when a notificationListenerOk
            // broadcast arrives after the test notification.
            extraNotification.setChecked(false);

            // A new receiver is registered on every resume, so onPause has to unregister it each
            // time.
            br = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    CheckBoxPreference extraNotification = (CheckBoxPreference) findPreference("ExtraNotification");
                    extraNotification.setChecked(true);
                }
            };


            IntentFilter filter = new IntentFilter("fenrelia.smartlauncher.notificationListenerOk");
            registerReceiver(br, filter);

            Intent openConfig = new Intent(this, NotificationPreferences.class);
            final Notification testNotification = new Notification.Builder(this).setSmallIcon(R.drawable.transparent).setTicker("Checking notification status").setWhen(100).setContentTitle("Checking notification status").setContentText("Just a test, ignore it.").setContentIntent(PendingIntent.getActivity(this, 1, openConfig, 0)).getNotification();
            // The test notification makes no default sound, vibration or light.
            testNotification.defaults = 0;
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Posted and cancelled at once. cancelAll removes every notification of this
                    // app, not only the test one.
                    mNotificationManager.notify("notificationTest", 50, testNotification);
                    try {
                        mNotificationManager.cancelAll();
                    } catch (SecurityException e) {
                        e.fillInStackTrace();
                    }
                }
            });
        }

    }

    @Override
    protected void onPause() {

        // br is assigned only below 4.3.
        if (br != null)
            unregisterReceiver(br);
        super.onPause();
    }

    /**
     * Shows an explanation with a read-more link. OK only closes the dialog.
     */
    public static void showTutorial(final Context context, boolean b) {

        AlertDialog.Builder builder = tool.createBuilder(context);
        String msg;
        msg = "Because of a change in Google Play Policies, access to notifications is not available anymore for devices running Android 4.2 or lower.";

        builder.setMessage(msg);

        builder.setNeutralButton("Read more", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pageUrl = "https://www.xda-developers.com/google-threatening-removal-accessibility-services-play-store/";

                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(pageUrl));
                context.startActivity(intent);
            }
        });

        builder.setPositiveButton(android.R.string.ok, null);

        builder.create().show();
    }

}
