package fenrelia.locker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import fenrelia.library.MaterialDialogBuilder;
import fenrelia.library.tool;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.util.List;

import static android.os.Build.VERSION_CODES.LOLLIPOP;
import static android.os.Build.VERSION_CODES.M;

/**
 * Base class for the lockscreen service.
 */
@SuppressLint("NewApi")
public abstract class LockScreenBase extends Service {
    
    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////  CONSTANTS   ////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    
    public static final String
            ACTION_SLEEPAS_ALARM_ALERT = "com.urbandroid.sleep.alarmclock.ALARM_ALERT_START",
            ACTION_SLEEPAS_ALARM_DISMISS = "com.urbandroid.sleep.alarmclock.ALARM_ALERT_DISMISS",
            ACTION_SLEEPAS_ALARM_SNOOZE = "com.urbandroid.sleep.alarmclock.ALARM_SNOOZE",
            ACTION_SAMS_ALARM_DISMISS = "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT",
            ACTION_SAMS_ALARM_ALERT = "com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT",
            SCREEN_OFF = Intent.ACTION_SCREEN_OFF,
            SCREEN_ON = Intent.ACTION_SCREEN_ON,
            ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS",
            ALARM_SNOOZE_ACTION = "com.android.deskclock.ALARM_SNOOZE",
            ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE",
    ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";
    
    private static final int
            DEFAULT_ORIENTATION_PHONE = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            DEFAULT_ORIENTATION_TABLET = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
            
    // Actions that temporarily hide the locker while an alarm is ringing
    public static final String[] alarmAlertList = new String[]{
            ALARM_ALERT_ACTION,
            ACTION_SAMS_ALARM_ALERT,
            ACTION_SLEEPAS_ALARM_ALERT,
            ALARM_SNOOZE_ACTION,
            ALARM_DISMISS_ACTION,
            "com.samsung.sec.android.clockpackage.alarm.ALARM_ALERT",
            "com.htc.android.worldclock.ALARM_ALERT",
            "com.sonyericsson.alarm.ALARM_ALERT",
            "zte.com.cn.alarmclock.ALARM_ALERT",
            "com.motorola.blur.alarmclock.ALARM_ALERT",
            "com.mobitobi.android.gentlealarm.ALARM_INFO",
            "com.splunchy.android.alarmclock.ALARM_ALERT",
           "com.lge.alarm.alarmclocknew",
    };

    // Actions that show the locker again once an alarm is over
    public static final String[] alarmDismissList = new String[]{
            ALARM_DONE_ACTION,
            ACTION_SAMS_ALARM_DISMISS,
            ACTION_SLEEPAS_ALARM_DISMISS,
            ACTION_SLEEPAS_ALARM_SNOOZE,
            "com.thetalkerapp.alarm.ALARM_DISMISS",
    };
    ///////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////   FIELDS   ///////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////
    public static final String TAG = "LockScreenBase";

    /**
     * Class name of the activity that must stay on top while the lockscreen
     * is shown, as found by findLaunchActivity.
     */
    public static String launchActivityName;

    /**
     * Keeps the LaunchActivity on top while the lockscreen is shown.
     *
     * @see ActivityMonitor
     */
    private ActivityMonitor mActivityMonitor;

    /// The last Window LayoutParams computed by computeWindowParams
    public WindowManager.LayoutParams currentWindowParams;
    /**
     * The root View of the lockscreen
     */
    protected View mainView;

    protected Handler mHandler;
    public WindowManager mWindowManager;
    private LayoutInflater mInflater;
    public tool.SimpleDisplayMetric mSimpleDisplayMetrics;
    protected TelephonyManager mTelephonyManager;
    public long startTime;
    Thread.UncaughtExceptionHandler androidExceptionHandler;
    /**
     * This field contains true if the the Lockscreen is currently hidden
     */
    boolean hidden;
    int windowType;
    protected boolean displayNotSupportedDeviceAlert;

    MyPhoneStateListener myPhoneStateListener = new MyPhoneStateListener();

    private int pixelFormat = PixelFormat.RGBA_8888;

    public int callState = TelephonyManager.CALL_STATE_IDLE;
    private boolean launchActivityRestartRequested = false;
    protected int oldOrientation; // Last known orientation, compared in onConfigurationChanged

    private View statusBarProtector;
    private int targetOrientation; // target orientation
    private boolean rotationLocked;

    public LockScreenBase() {
        super();
        hidden = false;
        windowType = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////  METHODS TO OVERRIDE  ////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    /**
     * Write here the content creation
     */
    abstract protected void createLockscreen();


    ///////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// LOGIC  //////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        startTime = System.currentTimeMillis();
        mHandler = new Handler();

        displayNotSupportedDeviceAlert = !Pref.getBoolean(getBaseContext(), Pref.KEY_UNLOCKED_ONCE, false);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mInflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mSimpleDisplayMetrics = new tool.SimpleDisplayMetric(getBaseContext(), mWindowManager);
        targetOrientation = getTargetOrientation();
        oldOrientation = getResources().getConfiguration().orientation;

        createLockscreen();

        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter intf = new IntentFilter();
        // add the same filter for all the actions
        for (String s : alarmAlertList)
            intf.addAction(s);

        for (String s : alarmDismissList)
            intf.addAction(s);

        intf.addAction(SCREEN_ON);
        intf.addAction(SCREEN_OFF);

        registerReceiver(alarmAndScreenReceiver, intf);
        mActivityMonitor = new ActivityMonitor();
        Thread activityMonitorThread = new Thread(mActivityMonitor);
        activityMonitorThread.start();

        androidExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                LaunchActivity.shouldBeOnTop = false;
                mActivityMonitor.stop();
                ex.printStackTrace();
                if (androidExceptionHandler != null)
                    androidExceptionHandler.uncaughtException(thread, ex);
            }
        });
    }

    private void showLocker() {
        if (mainView != null && mainView.getParent() == null) {
            hidden = false;
            LaunchActivity.shouldBeOnTop = true;
            mActivityMonitor.resume();

            if (targetOrientation != getResources().getConfiguration().orientation) {
                Runnable r = new Runnable() {
                    // We force the lock screen creation when view is not on the screen
                    @Override
                    public void run() {
                        createLockscreen();
                    }
                };
                mSimpleDisplayMetrics.refresh();
                mHandler.post(r);

            } else {
                if (isSystemAlertPermissionGranted(this))
                    mWindowManager.addView(mainView, computeWindowParams());
                else {
                    return;
                }
            }
            lockStatusBar();
            assureLaunchActivityOnTop();
        }
    }

    private void showPermissionNotGrantedBeforeMarshmallow(LockScreenBase lockScreenBase) {
        AlertDialog.Builder b = tool.createBuilder(LaunchActivity.self);
        b.setTitle("Error");
        b.setMessage("Your OS is preventing this app to working. Don't worry, it's a resolvable problem, just contact us at help@app-support.example");
        b.setPositiveButton("Exit", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LaunchActivity.closeActivity();
            }
        });
        b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        b.show();
    }

    private void showPermissionNotGranted(final LockScreenBase lockScreenBase) {
        if (LaunchActivity.self == null) {
            System.exit(0);
            return;
        }

        if (!tool.atLeast(M)) {
            showPermissionNotGrantedBeforeMarshmallow(lockScreenBase);
            return;
        }

        Log.i("showPermissionNotGranted", "Show popup");

        final MaterialDialogBuilder builder = new MaterialDialogBuilder(LaunchActivity.self);
        builder.setMessage("Please allow this app to \"draw over other apps\" in order to use the lockscreen.");
        builder.setPositiveButton("Enable", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                builder.dismiss();
                mainView = null;
                LaunchActivity.closeActivity();
                finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mainView = null;
                LaunchActivity.closeActivity();
                finish();
            }
        });
        builder.show();
    }

    BroadcastReceiver alarmAndScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Action: " + action);

            switch (action) {
                case SCREEN_OFF:
                    onScreenOff();
                    break;

                case SCREEN_ON:
                    onScreenOn();
                    break;

                case ALARM_ALERT_ACTION:
                case ACTION_SAMS_ALARM_ALERT:
                case ACTION_SLEEPAS_ALARM_ALERT:
                    temporaryHideLocker();
                    break;
                case ALARM_DONE_ACTION:
                case ACTION_SAMS_ALARM_DISMISS:
                case ACTION_SLEEPAS_ALARM_DISMISS:
                    showLocker();
                    break;
                default:
                    for (String s : alarmAlertList) {
                        if (s.equals(action)) {
                            temporaryHideLocker();
                            return;
                        }
                    }
                    for (String s : alarmDismissList) {
                        if (s.equals(action)) {
                            showLocker();
                        }
                    }
                    break;
            }
        }
    };

    @CallSuper
    public void onScreenOff() {
        lockRotation();

        if (!hidden) {
            LaunchActivity.shouldBeOnTop = false;
            mActivityMonitor.pause();
        }
    }

    @CallSuper
    public void onScreenOn() {
        unlockRotation();

        if (!hidden) {
            LaunchActivity.shouldBeOnTop = true;
            mActivityMonitor.resume();
        }
    }

    public void assureLaunchActivityOnTop() {
        if (launchActivityName==null || launchActivityName.equals(""))
            findLaunchActivity(getBaseContext());
        String topActivityName = getCurrentTopActivity(getBaseContext());
        boolean isOnTop = topActivityName.equals(launchActivityName);
        if (!launchActivityRestartRequested || isOnTop) {
            launchActivityRestartRequested = false;
            if (!isOnTop) {
                try {
                    Intent i = new Intent(getApplicationContext(), Class.forName(launchActivityName));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    startActivity(i);
                    getBaseContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    launchActivityRestartRequested = true;
                } catch (Exception e) {
                    Log.w(TAG, "Cannot re start LaunchActivity", e);
                }
            }
        }
    }

    /**
     * Hide the locker without stopping the Service.
     */
    private void hideLocker() {
        Log.d(TAG, "Hide locker");
        if (mainView != null && mainView.getParent() != null) {
            hidden = true;
            mActivityMonitor.pause();
            LaunchActivity.shouldBeOnTop = false;
            mWindowManager.removeView(mainView);
            unlockStatusBar();
        }
    }

    private final Runnable showLockerAgain = new Runnable() {
        @Override
        public void run() {
            showLocker();
        }
    };

    private void temporaryHideLocker() {
        hideLocker();
        // show the locker again after two minutes
        mHandler.postDelayed(showLockerAgain, 120000);
    }

    @Deprecated
    protected void setContentView(int resid) {
        createMainWindow(resid);
    }

    /**
     * Called when the configuration changes; if the orientation changed
     * while no call is active, the lockscreen is recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged: oldOrientation " + oldOrientation + " newOrientation " + newConfig.orientation + " callState" + callState);
        if (oldOrientation != newConfig.orientation && callState == TelephonyManager.CALL_STATE_IDLE) {
            oldOrientation = getResources().getConfiguration().orientation;

            mSimpleDisplayMetrics.refresh();
            if (!hidden) {
                mActivityMonitor.pause();
                assureLaunchActivityOnTop();

                mActivityMonitor.resume();
                createLockscreen();
            }
        }
    }

    public View findViewById(int id) {
        return mainView == null ? null : mainView.findViewById(id);
    }

    public View findViewWithTag(Object tag) {
        return mainView == null ? null : mainView.findViewWithTag(tag);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        mTelephonyManager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(alarmAndScreenReceiver);
        mHandler.removeCallbacks(showLockerAgain);

        if (mainView != null && mainView.getParent() != null) {
            mWindowManager.removeView(mainView);
            unlockStatusBar();
            mainView = null;
        }

        Thread.setDefaultUncaughtExceptionHandler(androidExceptionHandler);
        androidExceptionHandler = null;
    }

    public void finish() {
        Log.d(TAG, "finish()");
        mActivityMonitor.stop();
        onPreFinish();
        stopSelf();
    }

    public void onPreFinish() {

    }

    @Deprecated
    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    public void createMainWindow(int resid) {
        WindowManager.LayoutParams windowParams = computeWindowParams();

        View newView = mInflater.inflate(resid, null);

        if (mainView != null) {
            if (mainView.getParent() != null) {
                mWindowManager.removeViewImmediate(mainView);
            }
            mainView = null;
        }

        mainView = newView;
        boolean permissionGranted = isSystemAlertPermissionGranted(this);

        Log.i(TAG, "Permission Granted: " + permissionGranted);

        if (permissionGranted)
            mWindowManager.addView(mainView, windowParams);
        else {
            showPermissionNotGranted(this);
        }
    }


    public static boolean checkPermissionDrawOverlay(Context context) {
        int res = context.checkCallingOrSelfPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    @TargetApi(M)
    public static boolean isSystemAlertPermissionGranted(Context context) {
        return tool.atLeast(M) ?
                Settings.canDrawOverlays(context) : checkPermissionDrawOverlay(context);
    }

    public void showWarningDialogIfNeeded() {
        if (displayNotSupportedDeviceAlert) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainView == null || mainView.hasWindowFocus()) {
                        return;
                    }
                    AlertDialog.Builder b = tool.createBuilder(LaunchActivity.self);
                    b.setTitle("Error");
                    b.setMessage("Your OS is preventing this app to working. Don't worry, it's a resolvable problem, just contact us at help@app-support.example");
                    b.setPositiveButton("Exit", new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LaunchActivity.closeActivity();
                        }
                    });
                    b.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    });
                    b.show();
                }
            }, 3000);
        }
    }

    private WindowManager.LayoutParams computeWindowParams() {
        // Seleziona il tipo di finestra
        if (windowType == 0) {
            if (LaunchActivity.isSecuredLockscreenEnabled(this))
                windowType = LayoutParams.TYPE_SYSTEM_ERROR;
            else
                windowType = LayoutParams.TYPE_SYSTEM_ALERT;
        }

        int transparentBarFlag;
        if (tool.atLeast(LOLLIPOP))
            transparentBarFlag = WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        else{
            transparentBarFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        WindowManager.LayoutParams windowParams
                = new WindowManager.LayoutParams(windowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | transparentBarFlag
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.OPAQUE);

        if (getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            windowParams.height = mSimpleDisplayMetrics.realHeight;
            windowParams.width = mSimpleDisplayMetrics.realWidth;
        } else {
            windowParams.height = mSimpleDisplayMetrics.realHeight;
            windowParams.width = mSimpleDisplayMetrics.realWidth - mSimpleDisplayMetrics.softBarWidthLandscape;
        }
        windowParams.gravity = Gravity.TOP;

        windowParams.screenOrientation = targetOrientation;

        windowParams.format = pixelFormat;

        currentWindowParams = windowParams;
        return windowParams;
    }

    public View getDecorView() {
        return mainView;
    }

    /**
     * Updates the current window params
     */
    public void updateConf() {
        Log.d(TAG, "updateConf()");
        if (mainView != null && mainView.getParent() != null) {
            try {
                mWindowManager.updateViewLayout(mainView, computeWindowParams());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    public void lockRotation() {
        if (!rotationLocked) {
            final int targetRotation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
            targetOrientation = targetRotation;
            updateConf();
            LaunchActivity.setStaticRequestedOrientation(targetRotation);
            rotationLocked = true;
        }
    }

    public void unlockRotation() {
        if (rotationLocked) {
            int currentOrientation = mWindowManager.getDefaultDisplay().getOrientation();
            Log.d(TAG, "current orientation: " + currentOrientation);

            // Get the orientation from preferences, defaulting to phone or tablet according to screen size
            final int targetRotation = getTargetOrientation();
            targetOrientation = targetRotation;
            updateConf();
            LaunchActivity.setStaticRequestedOrientation(targetRotation);
            rotationLocked = false;
        }
    }

    public int getTargetOrientation() {
        return getTargetOrientation(getApplicationContext());
    }

    public static int getTargetOrientation(Context ctx) {
        int orientation;
        // Get the orientation from preferences, defaulting to phone or tablet according to screen size
        if (ctx.getResources().getBoolean(R.bool.is_large_screen))
            orientation = Pref.getInt(ctx, Pref.KEY_SCREEN_ORIENTATION,
                    DEFAULT_ORIENTATION_TABLET);
        else
            orientation = Pref.getInt(ctx, Pref.KEY_SCREEN_ORIENTATION,
                    DEFAULT_ORIENTATION_PHONE);

        if (orientation == DEFAULT_ORIENTATION_TABLET
                && Settings.System.getInt(ctx.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0)
                != 1)
            if (ctx.getResources().getBoolean(R.bool.is_large_screen))
                orientation = DEFAULT_ORIENTATION_TABLET;
            else orientation = DEFAULT_ORIENTATION_PHONE;

        Log.d(TAG, "Target orientation: " + orientation);
        return orientation;
    }

    public void lockStatusBar() {
        if (statusBarProtector == null) {
            mWindowManager = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
            LayoutParams windowParams = new LayoutParams(
                    LayoutParams.TYPE_SYSTEM_ERROR,
                    LayoutParams.FLAG_NOT_FOCUSABLE |
                            LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.RGBA_8888);

            windowParams.height = mSimpleDisplayMetrics.statusBarHeight;
            windowParams.width = LayoutParams.MATCH_PARENT;
            windowParams.gravity = Gravity.TOP | Gravity.RIGHT;

            statusBarProtector = new View(getApplicationContext());

            try {
                mWindowManager.addView(statusBarProtector, windowParams);
            } catch (SecurityException ignored) {
                statusBarProtector = null;
            }
        }
    }

    protected void unlockStatusBar() {
        if (statusBarProtector != null) {
            mWindowManager.removeView(statusBarProtector);
            statusBarProtector = null;
        }
    }

    @NonNull
    @RequiresPermission(Manifest.permission.GET_TASKS)
    public static String getCurrentTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);

        if (runningTasks != null && !runningTasks.isEmpty()) {
            ActivityManager.RunningTaskInfo topTask = runningTasks.get(0);

            return topTask.topActivity.getClassName();
        }

        return "";
    }


    public static String findLaunchActivity(Context ctx) {
        Intent iQuery = new Intent("fenrelia.smartlauncher.lockscreen");
        iQuery.setPackage(ctx.getPackageName());
        PackageManager pm = ctx.getPackageManager();

        ResolveInfo ri = pm.queryIntentActivities(iQuery, 0).get(0);

        launchActivityName = ri.activityInfo.name;
        return launchActivityName;
    }

    /**
     * Periodically brings the LaunchActivity back on top unless paused or stopped.
     */
    private class ActivityMonitor implements Runnable {
        private static final long TIMEOUT = 500;

        private boolean running, paused;

        public ActivityMonitor() {
        }

        public void pause() {
            paused = true;
        }

        public void resume() {
            paused = false;
            synchronized (this) {
                notifyAll();
            }
        }

        public void stop() {
            Log.v(TAG, "Stopped");
            running = false;
            // wakes a paused thread, so it sees running is false and ends
            resume();
        }

        @Override
        public void run() {
            if (!LaunchActivity.isSecuredLockscreenEnabled(getBaseContext())) {
                Thread.currentThread().setName("ActivityMonitor - running");
                running = true;
                do {
                    if (running && !paused) {
                        assureLaunchActivityOnTop();
                    }
                    try {
                        Thread.sleep(TIMEOUT);

                        if (paused) {
                            synchronized (this) {
                                while (paused)
                                    wait();
                            }
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "Thread interrupted: 'ActivityMonitor'");
                        break;
                    }
                } while (running);
            }
            Thread.currentThread().setName("ActivityMonitor - idle");
        }
    }

    public class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            callState = state;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // telephone idle
                    showLocker();
                    Log.v("TelephonyManager", "telephone: " + "CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // device ringing
                    hideLocker();
                    Log.v("TelephonyManager", "telephone: " + "CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.v("TelephonyManager", "telephone: " + "CALL_STATE_OFFHOOK");
                    break;
            }
        }
    }
}
