/*
 * Launches the lock screen activity while standalone mode is active. The service stays in the
 * foreground and listens for screen-off and media mounts. At boot, if the SIM is not ready, it
 * also waits for a SIM state change before launching the activity stored in lockscreenIntent.
 * prepareLockscreenIntent rebuilds that intent from CryptoPreferences in onCreate, on each
 * preference change and on each media mount. isStandaloneModeRunning gates the notification, the
 * boot check and both long-lived receivers. onDestroy undoes the registrations made in onCreate.
 */
package fenrelia.locker.standalone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import fenrelia.library.tool;
import fenrelia.locker.LockScreenBase;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.net.URISyntaxException;

/**
 * Questo servizio implementa il vero funzionamento del blocco schermo.
 */
public class LockscreenHostService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LockscreenHostService";


    private CryptoPreferences mCryptoPreferences;
    private Intent lockscreenIntent;
    private TelephonyManager mTelephonyManager;
    private ScreenStatusReceiver mScreenReceiver;
    private MediaMountedReceiver mMediaMountedReceiver;
    private BroadcastReceiver mSimReceiver;

    /**
     * Copies the stored intent so FLAG_ACTIVITY_NEW_TASK, which an activity start from a Service
     * context needs, is never added to lockscreenIntent itself. With no intent nothing happens,
     * and a launch failure is only logged.
     */
    public void startLockscreen() {
        if (lockscreenIntent != null) {
            Log.i(TAG, "start lockscreen");
            try {
                Intent i = new Intent(lockscreenIntent);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                Log.e(TAG, "Unable to start lockscreen", e);
            }
        }
    }

    /**
     * Acts only during boot with standalone running and a pin set. It starts the lock screen at
     * once when the SIM is ready, otherwise on the first SIM_STATE_CHANGED broadcast. The null
     * check keeps repeated calls, such as from media mounts, from registering a second SIM
     * receiver.
     */
    public void performActionIfSystemIsBooting() {
        if (isStandaloneModeRunning() && tool.isAtBoot()) {
            if (mCryptoPreferences.isPinSet()) {
                Log.i(TAG, "performActionIfSystemIsBooting: pin is set");
                if (mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    startLockscreen();
                } else if (mSimReceiver == null) {
                    // aspetta che la SIM cambi stato prima di mostrare il blocco schermo
                    IntentFilter simFilter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
                    registerReceiver(mSimReceiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if ("android.intent.action.SIM_STATE_CHANGED".equals(intent.getAction())) {
                                // The state extra is only logged: any SIM state change starts the
                                // lock screen.
                                String stateExtra = intent.getStringExtra("ss");

                                Log.d(TAG, "simstatus: " + stateExtra);
                                startLockscreen();
                                // Unregistering and clearing the field means onDestroy will not
                                // unregister it again, and a later boot check may register a fresh
                                // one.
                                unregisterReceiver(this);
                                mSimReceiver = null;
                            }
                        }
                    }, simFilter);
                }
            } else {
                Log.i(TAG, "ifBootStart: pin is not set");
            }
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the persistent-notification key is handled; showPermanentNotification reruns so the
        // foreground notification uses the matching id.
        switch (key) {
            case Pref.KEY_STANDALONE_NOTIFICATION_PERSISTENT:
                showPermanentNotification();
                break;
        }
    }

    boolean isStandaloneModeRunning() {
        // A missing preference counts as enabled; the result is true only while standalone is on
        // and the app is not the current launcher.
        return Pref.getBoolean(getBaseContext(), Pref.KEY_STANDALONE_ENABLED, true) && !WizardActivity.isSLCurrentLauncher(this);
    }


    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate ");

        showPermanentNotification();
        // Removed again in onDestroy.
        Pref.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        mCryptoPreferences = new CryptoPreferences(getBaseContext());
        // Each preference change rebuilds the intent, so the next screen-off launches the newly
        // chosen lock screen.
        mCryptoPreferences.addListener(new CryptoPreferences.OnPreferencesChangeListener() {
            @Override
            public void onPreferencesChange() {
                Log.d(TAG, "Preferences are changed");
                prepareLockscreenIntent();
                Log.d(TAG, " new intent " + lockscreenIntent);
            }
        });
        prepareLockscreenIntent();
        // With no lock screen configured, stopSelf is requested but onCreate still registers its
        // receivers. onDestroy unregisters them when the stop takes effect.
        if (lockscreenIntent == null) {
            Log.w(TAG, "lockscreen intent non valido, termino il servizio");
            stopSelf();
        }

        // Must be set before the boot check below and before any screen-off broadcast, since both
        // read it.
        mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        registerIntentFilters();
        performActionIfSystemIsBooting();
    }

    private void registerIntentFilters() {
        IntentFilter filterScreen = new IntentFilter();
        filterScreen.addAction(Intent.ACTION_SCREEN_ON);
        filterScreen.addAction(Intent.ACTION_SCREEN_OFF);
        filterScreen.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        mScreenReceiver = new ScreenStatusReceiver();
        mMediaMountedReceiver = new MediaMountedReceiver();
        registerReceiver(mScreenReceiver, filterScreen);

        IntentFilter filterMedia = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        // ACTION_MEDIA_MOUNTED carries a file: data URI, so a filter without this scheme would not
        // match it.
        filterMedia.addDataScheme("file");
        registerReceiver(mMediaMountedReceiver, filterMedia);
    }

    /**
     * Mostra una notifica quando il servizio è in esecuzione
     */
    private void showPermanentNotification() {
        // When the persistent option is on, uses its own id; otherwise it reuses
        // LockscreenHostFakeService's id. On Jelly Bean and later the id is only passed to
        // startForeground. Nothing happens while standalone mode is not running.
        if (isStandaloneModeRunning()) {
            boolean permanentNotification = Pref.getBoolean(getBaseContext(), Pref.KEY_STANDALONE_NOTIFICATION_PERSISTENT
                    , false);
            int idNotification;

            if (permanentNotification) {
                idNotification = 76543;
            } else {
                idNotification = LockscreenHostFakeService.ID_NOTIFICATION;
            }

            Notification n;

            // notifica a priorità minima per tenere il servizio in primo piano
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN).build();
            } else {
                n = new Notification(0, null, idNotification);
                n.flags |= Notification.FLAG_NO_CLEAR;
            }
            startForeground(idNotification, n);

        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Each receiver is unregistered only if present; mSimReceiver is null once it has fired
        // and removed itself.
        if (mMediaMountedReceiver != null) {
            unregisterReceiver(mMediaMountedReceiver);
        }
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
        if (mSimReceiver != null) {
            unregisterReceiver(mSimReceiver);
        }

        Pref.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (mCryptoPreferences != null) {
            mCryptoPreferences.destroy();
            mCryptoPreferences = null;
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.w(TAG, "onLowMemory()");
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Requests recreation after the system kills the service, so the receivers get registered
        // again.
        return Service.START_STICKY;
    }

    /**
     * Sets lockscreenIntent to null when no lock screen is set. For the default lock screen it
     * builds an intent for this package's launch activity and stores its URI back in the
     * preferences. Otherwise it parses the stored URI; a null URI or a parse error leaves the
     * previous intent in place.
     */
    private void prepareLockscreenIntent() {
        if (!mCryptoPreferences.isLockScreenSet()) {
            lockscreenIntent = null;
        } else {
            if (mCryptoPreferences.isLockScreenDefault()) {
                String launchActivityName = LockScreenBase.findLaunchActivity(getBaseContext());

                Intent i = tool.makeLockscreenIntent(getPackageName(), launchActivityName);
                mCryptoPreferences.setLockScreenUri(i.toUri(0));
                mCryptoPreferences.commit();
                lockscreenIntent = i;
            } else {
                String intentUri = mCryptoPreferences.getLockScreenUri();
                if (intentUri != null) {
                    try {
                        lockscreenIntent = Intent.parseUri(intentUri, 0);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public class LocalBinder extends Binder {
        LockscreenHostService getService() {
            return LockscreenHostService.this;
        }
    }

    /**
     * Questo broadcast receiver gestisce lo stato dello schermo e avvia
     * il blocco schermo quando lo schermo si spegne
     */
    protected class ScreenStatusReceiver extends BroadcastReceiver {
        Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isStandaloneModeRunning()) {
                Log.d(TAG, "Received: " + intent.getAction());
                mContext = context;
                switch (intent.getAction()) {
                    // Screen-on needs no action; the lock screen was already started when the
                    // screen went off.
                    case Intent.ACTION_SCREEN_ON:
                        break;

                    case Intent.ACTION_SCREEN_OFF:
                        // CALL_STATE_IDLE means no call is ringing or active, so turning the
                        // screen off during a call does not bring up the lock screen.
                        if (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                            startLockscreen();
                        }
                        break;
                }
            }
        }
    }

    protected class MediaMountedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isStandaloneModeRunning()) {
                if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                    // The intent is rebuilt first so the boot check that follows uses the current
                    // preferences; outside boot that check does nothing.
                    prepareLockscreenIntent();
                    performActionIfSystemIsBooting();

                }
            }
        }
    }

}
