package fenrelia.locker;

import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import fenrelia.locker.ads.GlobalAdProvider;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The lockscreen service: shows the main layout, keeps the clock and the battery up to date,
 * applies the lockscreen settings and handles unlocking. The PIN entry itself (addKey, backspace,
 * clearPin, resetPin) and the secure pages (enableSecurity) belong to the subclass that draws them.
 */
public abstract class LockScreen extends LockScreenBase implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "LockScreen";

    /**
     * True while the volume keys are swallowed by the lockscreen. The music widget clears it while
     * it is shown, so the volume keys then reach the system.
     */
    public static boolean lockVolumeKey = true;

    /**
     * Makes the notification list show sample notifications even when notifications are off.
     */
    public static boolean testNotification = false;

    /**
     * Typeface for the notification titles and messages; null keeps the layout's font.
     */
    public Typeface notificationFont;

    public CryptoPreferences mCryptoPreferences;
    protected WallpaperHelper mWallpaperHelper;

    /**
     * Wrong PINs entered since the last right one.
     */
    protected int wrongPinCount = 0;

    /**
     * Sent once the lockscreen is unlocked (e.g. the tapped notification or the chosen tool).
     */
    protected PendingIntent afterUnlockPendingIntent;

    /**
     * Read by MusicWidget when it is inflated.
     */
    public boolean musicWidgetEnabled;

    /**
     * The native ads shown on the lockscreen; the subclass sets it up when the flavour has ads.
     */
    protected GlobalAdProvider adsProvider;

    /**
     * False until the "securitySystemDelay" seconds since the service start have passed; until
     * then the lockscreen does not ask for the PIN.
     */
    private boolean securityDelayPassed;

    private final Runnable securityDelayEnd = new Runnable() {
        @Override
        public void run() {
            securityDelayPassed = true;
            if (isSecurityProtected())
                enableSecurity();
        }
    };

    /**
     * Feeds onTimeTick every minute and setBattery on every battery change.
     */
    private final BroadcastReceiver timeAndBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mainView == null)
                return;
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
                onBatteryChanged(intent);
            else
                onTimeTick();
        }
    };

    /**
     * Back goes to onBackPressed; the volume keys are consumed while lockVolumeKey is true.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        onBackPressed();
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    return lockVolumeKey;
            }
            return false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////  METHODS TO OVERRIDE  ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * A digit of the PIN has been typed.
     */
    public abstract void addKey(String keycode);

    /**
     * Removes the last typed digit.
     */
    public abstract void backspace();

    /**
     * Empties the typed PIN.
     */
    public abstract void clearPin();

    /**
     * Shows the PIN recovery.
     */
    public abstract void resetPin();

    /**
     * Turns the PIN pages on, once a PIN is required.
     */
    protected abstract void enableSecurity();

    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// LOGIC  //////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        // Everything createLockscreen (called by super.onCreate) reads is set up first
        mCryptoPreferences = new CryptoPreferences(this);
        musicWidgetEnabled = isMusicWidgetEnabled();
        int securityDelay = Pref.getInt(this, Pref.KEY_SECURITY_DELAY, 0);
        securityDelayPassed = securityDelay <= 0;

        super.onCreate();

        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(timeAndBatteryReceiver, filter);
        Pref.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        if (!securityDelayPassed)
            mHandler.postDelayed(securityDelayEnd, securityDelay * 1000L);
    }

    /**
     * Shows the main layout, then (once the subclass has found its views) sets the wallpaper and
     * fills the clock and the battery.
     */
    @Override
    protected void createLockscreen() {
        Log.d(TAG, "createLockscreen()");
        // A new layout starts with the music widget hidden
        lockVolumeKey = true;
        createMainWindow(R.layout.lockscreen);

        if (mWallpaperHelper == null)
            mWallpaperHelper = new WallpaperHelper(this);

        mainView.setFocusableInTouchMode(true);
        mainView.requestFocus();
        mainView.setOnKeyListener(keyListener);

        setTorchShortcut();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mainView == null)
                    return;
                mWallpaperHelper.setBackgroundView(findViewById(R.id.background));
                mWallpaperHelper.load();

                onTimeTick();
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (battery != null)
                    onBatteryChanged(battery);
            }
        });
    }

    private void onBatteryChanged(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        setBattery(level * 100 / scale, status == BatteryManager.BATTERY_STATUS_CHARGING);
    }

    /**
     * Called on every battery change with the level in percent.
     */
    public void setBattery(int batValue) {
    }

    public void setBattery(int batValue, boolean isCharging) {
        setBattery(batValue);
    }

    /**
     * Called every minute: writes the time in the main clock.
     */
    public void onTimeTick() {
        TextView clock = (TextView) findViewById(R.id.clock);
        String[] currentTime = getClock();
        if (currentTime[1].equals(""))
            clock.setText(currentTime[0]);
        else
            clock.setText(currentTime[0] + " " + currentTime[1]);
    }

    /**
     * The current time as {time, am/pm}; the am/pm part is "" in 24h format. The "ClockFormat"
     * setting forces 12h (1) or 24h (2), any other value follows the system, as in Clock.
     */
    public String[] getClock() {
        boolean b24 = DateFormat.is24HourFormat(this);
        Locale locale;
        switch (Pref.getInt(this, Pref.KEY_CLOCKFORMAT, -1)) {
            case Pref.h12:
                b24 = false;
                locale = Locale.US;
                break;
            case Pref.h24:
                b24 = true;
                locale = Locale.ITALY;
                break;
            default:
                locale = Locale.getDefault();
                break;
        }
        Date now = new Date();
        if (b24)
            return new String[]{new SimpleDateFormat("HH:mm", locale).format(now), ""};
        return new String[]{new SimpleDateFormat("h:mm", locale).format(now),
                new SimpleDateFormat("a", locale).format(now)};
    }

    /**
     * Pads the views for the system bars; nothing to do here.
     */
    protected void setFitSystemWindow() {
    }

    /**
     * The torch tool shows only where its setting is offered (torch_shortcut, a flash) and on.
     */
    private void setTorchShortcut() {
        View torch = findViewById(R.id.torch);
        boolean enabled = getResources().getBoolean(R.bool.torch_shortcut) && Torch.hasFlash(this)
                && Pref.getBoolean(this, Pref.KEY_TORCH_SHORTCUT, true);
        torch.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * The music widget works only where its setting is offered (music_control, notifications) and on.
     */
    private boolean isMusicWidgetEnabled() {
        return getResources().getBoolean(R.bool.music_control) && getResources().getBoolean(R.bool.notifications)
                && Pref.getBoolean(this, Pref.KEY_MUSICWIDGET, true);
    }

    /**
     * True when a PIN is set and the security system is on, once the security delay is over.
     */
    public boolean isSecurityProtected() {
        return securityDelayPassed && Pref.isSecured(this) && mCryptoPreferences.isPinSet();
    }

    /**
     * Unlocks at once without a PIN; otherwise the subclass shows where to type it.
     */
    public void requestUnlock() {
        if (!isSecurityProtected())
            unlock();
    }

    /**
     * Asks to unlock, then sends the given intent.
     */
    public void requestUnlock(PendingIntent pendingIntent) {
        afterUnlockPendingIntent = pendingIntent;
        requestUnlock();
    }

    /**
     * Closes the lockscreen and sends afterUnlockPendingIntent, if any.
     */
    public void unlock() {
        Log.d(TAG, "unlock()");
        Pref.set(this, Pref.KEY_UNLOCKED_ONCE, true);
        LaunchActivity.closeActivity();
        if (afterUnlockPendingIntent != null) {
            try {
                afterUnlockPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, "Pending intent canceled", e);
            }
            afterUnlockPendingIntent = null;
        }
        finish();
    }

    /**
     * Target of android:onClick="onClick" in the layouts.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.recoverPin)
            resetPin();
    }

    public void onWrongPin() {
        Log.d(TAG, "onWrongPin: " + wrongPinCount);
    }

    public void onRightCode() {
        wrongPinCount = 0;
        unlock();
    }

    /**
     * Vibrates for the given time when "hapticFeedback" is on.
     */
    public void vibrate(long milliseconds) {
        if (Pref.getBoolean(this, Pref.KEY_HAPTIC_FEEDBACK, true)) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Back cannot leave the lockscreen.
     */
    public void onBackPressed() {
    }

    /**
     * Turns the screen off through the extra tool when "knockOff" is on.
     */
    public void turnOffScreen() {
        if (!Pref.getBoolean(this, Pref.KEY_KNOCKOFF, false))
            return;
        Intent i = new Intent().setClassName(LockPreferences.PLUGIN_EXTRA, "fenrelia.smartlauncher.adminenabler.MainActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("action", "lock");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Unable to turn screen off");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (Pref.KEY_MUSICWIDGET.equals(key)) {
            musicWidgetEnabled = isMusicWidgetEnabled();
        } else if (Pref.KEY_TORCH_SHORTCUT.equals(key)) {
            setTorchShortcut();
        } else if ("securitySystem".equals(key)) {
            if (isSecurityProtected())
                enableSecurity();
        }
    }

    @Override
    public void onScreenOn() {
        super.onScreenOn();
        mWallpaperHelper.onScreenOn();
    }

    @Override
    public void onScreenOff() {
        super.onScreenOff();
        mWallpaperHelper.onScreenOff();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(securityDelayEnd);
        unregisterReceiver(timeAndBatteryReceiver);
        Pref.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mWallpaperHelper.onDestroy();
        super.onDestroy();
        mCryptoPreferences.destroy();
    }
}
