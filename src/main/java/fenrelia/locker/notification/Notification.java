/*
 * Holds the notifier's intent action names, a configuration check and small helpers, plus
 * WakeUpHelper, which turns the screen on for a limited time. WakeUpHelper skips a wakeup if the
 * screen is already on or the previous wakeup was less than WAKEUP_DELTA ago. Otherwise it
 * acquires a timed bright wake lock. It also posts a delayed runnable that starts a separate
 * helper package's activity with a lock action. Calling clear() after wakeUpScreen cancels that
 * pending turn-off; lastWakeUp is the only state shared between calls.
 */
package fenrelia.locker.notification;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;

import fenrelia.library.tool;
import fenrelia.locker.R;
import fenrelia.logger.Log;
import fenrelia.smartlauncher.notifier.NotificationListener;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Class of configurable constants for notifier.
 */
public class Notification {
    /**
     * Default id of a NotificationItem until a system id is set, used as the "no id" value.
     */
    static final int IGNORE_ID = -1;
    /**
     * Tag used in logging.
     */
    public static final String TAG = "Notification";

    public static final String ACTION_MAIN = "fenrelia.smartlauncher.notification";
    public static final String PLUGIN_NOTIFICATION = "fenrelia.smartlauncher.notifier";
    public static final String ACTION_REFRESH_NOTIFICATIONS = "fenrelia.smartlauncher.refreshNotifications";
    public static final String ACTION_REMOVE_NOTIFICATION = "fenrelia.smartlauncher.removeNotification";
    public static final String EXTRA_REQUESTEDBY = "requested_by";


    /**
     * Returns true if notifier is enabled in-configuration.
     *
     * @param pContext Calling context.
     */
    public static boolean isNotificationEnabled(Context pContext) {
        // The answer comes from a boolean resource, not from stored preferences.
        return pContext.getResources().getBoolean(R.bool.notifications);
    }

    /**
     * Auxiliary method. Generates a PendingIntent that opens the market.
     *
     * @param context Calling context.
     * @return The generated PendingIntent.
     */
    public static PendingIntent generatePendingIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market:"));
        // A random request code makes each call unlikely to match an earlier PendingIntent, which
        // FLAG_UPDATE_CURRENT would otherwise update in place. Two calls can still collide on the
        // same random value.
        Random r = new Random();
        return PendingIntent.getActivity(context, r.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Maps NotificationListener action codes to readable names. Any other value gives "Unknown".
     */
    public static String getActionLabel(int action) {
        switch (action) {
            case NotificationListener.ACTION_RESET:
                return "ACTION_RESET";
            case NotificationListener.ACTION_INCREASE:
                return "ACTION_INCREASE";
            case NotificationListener.ACTION_SET_TO:
                return "ACTION_SET_TO";
            default:
                return "Unknown";
        }

    }
    @SuppressLint("NewApi")
    public static class WakeUpHelper {
        public static final String TAG = "SlLockerNotificationWakeup";
        // default time are screen is on.
        private static final int DEFAULT_SCREEN_ON_TIME = 5500;
        /**
         * Minimum gap in milliseconds between two wakeups. For example, after a wakeup at 0 ms, a
         * request at 10000 ms is dropped and one at 11000 ms proceeds.
         */
        private static final int WAKEUP_DELTA = 11000;

        // used to turn off the screen
        private Runnable turningOff = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "wakeUpScreen() turning off");
                turnOffScreen();
            }
        };
        // used to dim the screen
        private static final boolean USE_DIMMER = false;
        private ValueAnimator dimmerAnimator;
        /**
         * Zero means no wakeup has happened yet, so the first call is never rate-limited.
         */
        long lastWakeUp = 0;
        private Context mContext;
        private PowerManager mPowerManager;
        private Handler mHandler;
        private ContentResolver mContentResolver;

        public WakeUpHelper(Context pContext) {
            mContext = pContext;
            mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Prepare our handler.
            mHandler = new Handler();
            mContentResolver = mContext.getApplicationContext().getContentResolver();
            // The brightness is captured once at construction, so later changes to the setting are
            // not reflected here.
            oldBrightness = getCurrentBrightness();
        }

        public void wakeUp() {
            wakeUpScreen(DEFAULT_SCREEN_ON_TIME);
        }

        public void wakeUpScreen(int screenOnTime) {
            Log.d(TAG, "wakeUpScreen() ");
            // This return happens before lastWakeUp is updated, so a request while the screen is
            // on does not start a new WAKEUP_DELTA window.
            if (tool.isScreenOn(mPowerManager)) {
                Log.d(TAG, "wakeUpScreen() screen already on");
                return;
            }
            long now = System.currentTimeMillis();
            if (lastWakeUp != 0 && (now - lastWakeUp) < WAKEUP_DELTA) {
                Log.d(TAG, "wakeUpScreen() previous wakeup too recent");
                return;
            }
            Log.d(TAG, "wakeUpScreen() turning on");
            lastWakeUp = now;
            // The timeout releases the wake lock by itself after screenOnTime.
            // ACQUIRE_CAUSES_WAKEUP makes the lock turn the screen on, not just keep it on.
            mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG).acquire(screenOnTime);
            // The screen is turned on for screenOnTime; the delayed turn-off fires then (5500 ms
            // with DEFAULT_SCREEN_ON_TIME) unless clear() removes it first.
            mHandler.postDelayed(turningOff, screenOnTime);
        }
        /**
         * Returns true only when the helper package's activity was started. A missing package, or
         * an exception from startActivity, returns false after logging a warning.
         */
        public boolean turnOffScreen() {
            final String packagenameExtra = "fenrelia.smartlauncher.extratool";
            if (tool.isInstalled(mContext, packagenameExtra)) {
                // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
                Intent i = new Intent().setClassName(packagenameExtra, "fenrelia.smartlauncher.adminenabler.MainActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("action", "lock");
                try {
                    mContext.startActivity(i);
                    return true;
                } catch (Exception e) {
                    Log.w(TAG, "Unable to turn screen off");
                }
            } else {
                Log.w(TAG, packagenameExtra + " not foud!");
            }
            return false;
        }


        /**
         * Removes only the pending turn-off. The wake lock still ends on its own timeout.
         */
        public void clear() {
            mHandler.removeCallbacks(turningOff);
        }

        @RequiresPermission(value = Manifest.permission.WRITE_SETTINGS)
        private void setBrightness(int i) {
            Log.d(TAG, "setBrightness: " + i);
            Settings.System.putInt(mContentResolver, Settings.System.SCREEN_BRIGHTNESS, i);
        }

        int oldBrightness;

        /**
         * Returns 0 when the setting is not found, so a missing value cannot be told apart from a
         * real 0.
         */
        private int getCurrentBrightness() {
            int brightness = 0;
            try {
                brightness = Settings.System.getInt(mContentResolver,
                        Settings.System.SCREEN_BRIGHTNESS);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return brightness;
        }

        /**
         * Arrays.asList returns a fixed-size list, so entries cannot be added at runtime.
         */
        private List<String> mBlacklist = Arrays
                .asList(new String[]{"com.android.vending"});

        /**
         * Matching is by exact package name; a null argument simply returns false.
         */
        public boolean isInBlacklist(String packagename) {
            return mBlacklist.contains(packagename);
        }
    }
}
