package fenrelia.locker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.preferences.ReportProblemActivity;
import fenrelia.logger.Log;

/**
 * Classe astratta che permette di specializzare la sottoclasse per:
 * 1) stabilire quale Service/Activity si avvia
 * 2) indicare il nome dell'Activity
 * Permette di:
 * 1) gestire in centralizzato lo start della nostra activity
 * 2) sistemare un delay
 */
public abstract class LaunchActivity extends Activity {
    /**
     * Debug TAG
     */
    protected static final String TAG = "LaunchActivity";


    /**
     * Messaggio inviato quando l'activity passa in background
     */
    public static final String ACTION_BACKGROUND = "fenrelia.locker.LaunchActivity.BACKGROUND";

    /**
     * Messaggio inviato quando l'activity passa in primo piano
     */
    public static final String ACTION_FOREGROUND = "fenrelia.locker.LaunchActivity.FOREGROUND";

    /**
     * Reference diretta della nostra activity, null se non aperto
     */
    protected static LaunchActivity self = null;


    /**
     * Ritardo in millisecondi prima dell'avvio del servizio (zero se nessun delay)
     */
    protected int mDelayTime;


    /**
     * Handler utilizzato nell'activity
     */
    protected static Handler mHandler;

    private static KeyguardManager mKeyguardManager;
    /**
     * Dato che launchActivity viene aperto contemporaneamente all'avvio dello SL
     * localmente utilizzo se è già stato avviato un service
     * NB: finish() mette questo boolean a false
     */
    protected static boolean serviceStarted = false;
    /**
     * Finito il delay avvia il servizio lockscreen e sistema la status bar
     */
    final Runnable startService = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "startService ");
            int orientation = LockScreen.getTargetOrientation(getApplicationContext());
            setRequestedOrientation(orientation);
            startService();
            // Set after startService() so setStatusBarVisibility, which checks this flag, applies
            // the bar settings on the next line.
            serviceStarted = true;
            setStatusBarVisibility(getApplicationContext(), getWindow());
        }
    };
    /**
     * Se true il servizio viene avviato senza attendere il delay
     */
    protected boolean noDelay = false;
    /**
     * Passa a true una volta registrato il BroadcastReceiver screenOnBr
     */
    protected boolean screenOnRegistered = false;
    /**
     * Util per recepire lo screen ON
     * Utilizzato per identificare il display on e attendere correttamente al delay:
     * se il servizio non è ancora avviato chiude l'activity
     */
    final BroadcastReceiver screenOnBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Before the service starts, screen-on means the delay is abandoned; after it
                // starts, the receiver is no longer needed and unregisters itself, clearing the
                // flag so onDestroy does not unregister it twice.
                if (!serviceStarted) {
                    Log.d(TAG, "Screen on received");
                    mHandler.removeCallbacks(startService);
                    finish();
                } else {
                    unregisterReceiver(screenOnBr);
                    screenOnRegistered = false;
                }
            }
        }
    };
    protected boolean displayUnsupportedDeviceAlert;
    boolean isClosing = false;
    static boolean shouldBeOnTop = true;
    protected Class<?> selfClass;
    boolean isSecuredLockscreenEnabled;

    /**
     * Set the rotation of the activity. From a static function because there's no need to create
     * an instance of the object
     *
     * @param target The orientation
     */
    public static void setStaticRequestedOrientation(int target) {
        if (self != null)
            self.setRequestedOrientation(target);
    }

    /**
     * Chiude la keyguard di sblocco
     */
    public static void dismissKeyGuardPIN() {
        /**
         * Chiudo la keyguard (se non esiste non noce)
         */
        if (LaunchActivity.get() != null && isSecuredLockscreenEnabled(LaunchActivity.get())) {
            // Clearing and re-adding the flag makes the window apply it again even when it was
            // already set.
            LaunchActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            LaunchActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Chiude la keyguard di sblocco (solo in caso di assenza di pin/password)
     */
    public static void dismissKeyGuard() {
        /**
         * Chiudo la keyguard (se non esiste non noce)
         */
        if (LaunchActivity.get() != null && !isSecuredLockscreenEnabled(LaunchActivity.get())) {
            // Same clear-then-add as dismissKeyGuardPIN, but only when no pattern, PIN or password
            // is set.
            LaunchActivity.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            LaunchActivity.get().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    /**
     * Chiude l'activity dopo aver chiuso la keyguard
     */
    @SuppressLint("NewApi")
    public static void closeActivity() {
        if (self != null) {
            self.isClosing = true;
            Log.d(TAG, "closeActivity()");
            dismissKeyGuardPIN();

            // The move to back and finish are posted to the decor view so they run after the
            // keyguard flags set by dismissKeyGuardPIN have been applied to the window.
            self.getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // self may have been cleared by finish() between the post and this run;
                    // serviceStarted is reset either way.
                    if (self != null) {
                        shouldBeOnTop = false;
                        self.moveTaskToBack(false);
                        self.finish();
                    }

                    serviceStarted = false;
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setStatusBarVisibility(Context context,
                                              Window window) {

        // Nothing changes until the lockscreen service has started and the system alert permission
        // is granted; onResume and startService both call this, so the later of the two applies
        // it.
        if (serviceStarted &&
                LockScreenBase.isSystemAlertPermissionGranted(context)) {

            // A stored value of 0 or a missing key hides the status bar; any other value shows it.
            boolean showStatusBar = Pref.getInt(context,
                    Pref.KEY_STATUSBAR_VISIBILITY, 0) != 0;
            if (showStatusBar) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
                // Transparent system bars are drawn only when the device has no secure lockscreen.
                if (!isSecuredLockscreenEnabled(context)) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                    window.setNavigationBarColor(Color.TRANSPARENT);
                }
            } else if (tool.atLeast(Build.VERSION_CODES.KITKAT)) {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                );
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                // On small screens the translucent navigation bar is added only outside landscape;
                // large screens always get it.
                if (!context.getResources().getBoolean(R.bool.is_large_screen)) {
                    if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    }
                } else {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

            }
        }

    }


    @Nullable
    public static Activity get() {
        return self;
    }

    public static boolean isSecuredLockscreenEnabled(Context context) {
        return doesDeviceHaveSecuritySetup(context);
    }

    public static boolean doesDeviceHaveSecuritySetup(Context context) {
        /*
          Il dispositivo ha pattern oppure pin/password
         */
        return isPatternSet(context) || isPassOrPinSet(context);
    }

    /**
     * Controlla se il pattern è presente
     */
    private static boolean isPatternSet(Context context) {
        boolean isSet = false;
        ContentResolver cr = context.getContentResolver();
        // From Android M on this setting is not read and the method always returns false, leaving
        // detection to isPassOrPinSet.
        if (!tool.atLeast(Build.VERSION_CODES.M)) {
            try {
                int lockPatternEnable = Settings.Secure.getInt(cr, Settings.Secure.LOCK_PATTERN_ENABLED);
                // A missing setting is treated as no pattern.
                isSet = lockPatternEnable == 1;
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return isSet;
    }

    /**
     * Check if a password is set
     */
    private static boolean isPassOrPinSet(Context context) {
        boolean isSecure = false;
        // Below Jelly Bean the check is skipped and the device counts as unsecured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
            isSecure = keyguardManager.isKeyguardSecure();
        }
        return isSecure;
    }


    @TargetApi(Build.VERSION_CODES.M)
    private static FingerprintManager getFingerprintManager(Context context) {
        return context.getSystemService(FingerprintManager.class);
    }


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasEnrolledFingerprints(Context context) {
        // Requires Android M or later; callers must check the version first.
        return getFingerprintManager(context).hasEnrolledFingerprints();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isHardwareDetected(Context context) {
        return getFingerprintManager(context).isHardwareDetected();
    }

    @Override
    public void finish() {
        // Resetting these statics lets the next instance start its service again and makes pending
        // "assureLaunchActivityOnTop" launches finish.
        shouldBeOnTop = false;
        serviceStarted = false;
        // Zero animations make the close instant.
        overridePendingTransition(0, 0);
        if (self == this)
            self = null;
        super.finish();
    }

    @Override
    protected void onPause() {
        sendBroadcast(new Intent(ACTION_BACKGROUND));
        super.onPause();
    }

    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Computed once here; later static calls recompute it from the device state.
        isSecuredLockscreenEnabled = isSecuredLockscreenEnabled(this);
        Bundle extras = getIntent().getExtras();
        String sender;
        if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB)) {
            sender = (extras == null) ? "none" : extras.getString("sender", "none");
        } else {
            sender = (extras != null) ? (extras.get("sender") != null) ? (String) extras.get("sender") : "none" : "none";
        }

        // A launch tagged "assureLaunchActivityOnTop" is honoured only while shouldBeOnTop is
        // true; finish(), closeActivity() and showErrorMessage() set it to false, so such a launch
        // after a deliberate close ends immediately.
        if ("assureLaunchActivityOnTop".equals(sender)) {

            if (!shouldBeOnTop) {
                // l'attivazione era indesiderata, ciao ciao.
                finish();
                return;
            }
        }

        // Every launch that gets past the check above marks the activity as wanted on top again,
        // re-arming later "assureLaunchActivityOnTop" launches.
        shouldBeOnTop = true;
        Log.d(TAG, "oncreate: this activity should be on top");
        /*
          Disabilito - solo la prima volta - l'activity Wizard
         */
        boolean disableNoBackedActivity = Pref.getBoolean(this, Pref.KEY_DISABLE_WIZARD, true);
        // The wizard component is disabled only on the first run; the preference is then set to
        // false so later launches skip this.
        if (disableNoBackedActivity) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(
                            getPackageName(), "fenrelia.locker.WizardActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            Pref.set(this, Pref.KEY_DISABLE_WIZARD, false);
        }
        /*
          Istanza il KeyguardManager
         */
        if (LaunchActivity.mKeyguardManager == null)
            if (!tool.atLeast(Build.VERSION_CODES.HONEYCOMB_MR2) || tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH))
                LaunchActivity.mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        mHandler = new Handler();

        /*
          Istanza precondizioni
         */
        final int windowFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        getWindow().setFlags(windowFlags, windowFlags);

        setRequestedOrientation(LockScreen.getTargetOrientation(getBaseContext()));

        // The preference holds whole seconds; for example a stored 3 gives a 3000 ms wait before
        // startService runs, and 0 means no wait.
        mDelayTime = Pref.getInt(this, Pref.KEY_DELAY_ON_START, 0) * 1000;

        // verifico che ci sia un Extra noDelay
        try {
            // getExtras() returns null when the intent has no extras; the caught exception leaves
            // noDelay at its previous value, false for a new instance.
            noDelay = getIntent().getExtras().getBoolean("noDelay");
        } catch (NullPointerException ex) {
        }
        Log.d(TAG, "noDelay: " + noDelay);

        // With a delay, the screen-on receiver is registered before the delayed post, so a screen
        // turned on during the wait cancels the start and finishes the activity.
        if (mDelayTime != 0 && !noDelay) {
            // registo il BR in maniera dinamica
            IntentFilter intf = new IntentFilter();
            intf.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnBr, intf);
            screenOnRegistered = true;
            // The callback is removed again in onDestroy, in screenOnBr and in onResume when the
            // screen is already on, so it never runs on a finished instance through those paths.
            mHandler.postDelayed(startService, mDelayTime);
        } else {
            // Even without a delay the start is posted rather than run inline, so it runs after
            // onCreate and onResume have returned.
            mHandler.post(startService);
        }

        // This check runs after self has been set by an earlier instance, so a launch arriving
        // while closeActivity() is still pending finishes at once instead of replacing the closing
        // instance as the static reference.
        if (self != null && self.isClosing) {
            mHandler.removeCallbacks(startService);
            finish();
            return;
        }


        // crea il puntatore che è visto appunto da static
        self = this;

        // Until the user has unlocked once, the problem report opens if this window still has
        // focus three seconds after the delay ends.
        displayUnsupportedDeviceAlert = !Pref.getBoolean(this, Pref.KEY_UNLOCKED_ONCE, false);
        if (displayUnsupportedDeviceAlert)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getWindow().getDecorView().hasWindowFocus())
                        showErrorMessage();
                }
            }, mDelayTime + 3000);

    }

    @Override
    protected void onDestroy() {
        // Distruggo il BR denominato screenOnBr
        if (screenOnRegistered) {
            unregisterReceiver(screenOnBr);
            screenOnRegistered = false;
        }
        mHandler.removeCallbacks(startService);
        super.onDestroy();
    }

    /**
     * Disabilita la keyguard di sistema (se non è richiesto il pin della SIM)
     * e gestisce il delay e la status bar
     */
    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    protected void onResume() {
        Log.d(TAG, "onResume()");
        dismissKeyGuard();
        super.onResume();

        sendBroadcast(new Intent(ACTION_FOREGROUND));

        // state, vale 2 oppure 3 quando è necessario inserire il pin per sbloccare il telefono
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int state = manager.getSimState();
        // While the SIM needs a PIN the system keyguard is left in place.
        if (state == TelephonyManager.SIM_STATE_PIN_REQUIRED || state == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
            Log.d(TAG, "Pin request in backgroud");
        } else {
            if (!tool.atLeast(Build.VERSION_CODES.HONEYCOMB_MR2)) {
                Log.d(TAG, "Disabling keyguard");
                KeyguardManager.KeyguardLock keyguardLock = mKeyguardManager.newKeyguardLock("SlLockscreen");
                keyguardLock.disableKeyguard();
            }
            if (tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH)) {

                // On KitKat Watch and later the keyguard is disabled only when it is not already
                // locked.
                if (!mKeyguardManager.isKeyguardLocked()) {
                    Log.d(TAG, "Disabling keyguard");
                    KeyguardManager.KeyguardLock keyguardLock = mKeyguardManager.newKeyguardLock("SlLockscreen");
                    keyguardLock.disableKeyguard();
                } else {
                    Log.d(TAG, "keyguard already locked");

                }
            }
        }

        /*
          Con il delay attivo, se lo schermo è già acceso prima dell'avvio
          del servizio, l'activity viene chiusa
         */
        if (!noDelay && mDelayTime != 0 && !serviceStarted) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // isInteractive replaces isScreenOn from KitKat Watch on.
            boolean isScreenOn = tool.atLeast(Build.VERSION_CODES.KITKAT_WATCH) ? powerManager.isInteractive() : powerManager.isScreenOn();
            if (isScreenOn) {
                mHandler.removeCallbacks(startService);
                Log.d(TAG, "Closing activity due to delay");
                finish();
                return;
            }
        }
        /*
          Lascio in onResume la gestione della StatusBar
         */
        setStatusBarVisibility(getApplicationContext(), getWindow());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Subclasses set selfClass here.
     */
    protected abstract void setClass();

    /**
     * E' necessario reimplementare questa per piacere
     */
    protected abstract void startService();

    private void showErrorMessage() {
        Intent intent = new Intent(this, ReportProblemActivity.class);
        intent.putExtra("errorcode", 501);
        startActivity(intent);

        // Cleared before closing so a later "assureLaunchActivityOnTop" launch does not bring this
        // activity back.
        shouldBeOnTop = false;
        closeActivity();
        finish();
    }

    /**
     * Back is swallowed so the lockscreen cannot be left with it.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;

        // Volume keys are consumed here and show a toast instead of reaching the system; other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            Toast.makeText(this, "Volume Up", Toast.LENGTH_LONG).show();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            Toast.makeText(this, "Volume Down", Toast.LENGTH_LONG).show();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

}
