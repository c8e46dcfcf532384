/*
 * Runs in the foreground just long enough to start LockscreenHostService, then stops itself.
 * onCreate builds a minimum-priority notification (on releases before Jelly Bean, a non-clearable
 * one), enters the foreground, starts the real service and posts stopSelf to the main thread.
 * onDestroy removes the notification.
 */
package fenrelia.locker.standalone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import fenrelia.library.tool;
import fenrelia.logger.Log;

/**
 * Service unicamente per avviare il service principale
 */
public class LockscreenHostFakeService extends Service {

    private static final String TAG = "StartService";
    public static final int ID_NOTIFICATION = 12345;

    @Override
    @SuppressLint({"InlinedApi", "NewApi"})
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        super.onCreate();

        Notification n;
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            n = new Notification.Builder(this).setPriority(Notification.PRIORITY_MIN).build();
        } else {
            n = new Notification(0, null, ID_NOTIFICATION);
            n.flags |= Notification.FLAG_NO_CLEAR;
        }
        // ID_NOTIFICATION is shared with LockscreenHostService, which reuses it when the
        // persistent notification option is off.
        startForeground(ID_NOTIFICATION, n);
        startService(new Intent(this, LockscreenHostService.class));

        // Posting defers stopSelf until after onCreate has returned, instead of stopping during
        // creation.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                stopSelf();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed.
        return Service.START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }
}
