package fenrelia.smartlauncher.slVersionCheck;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import fenrelia.logger.Log;
import fenrelia.smartlauncher.WelcomeActivity;
import fenrelia.smartlauncher.notifier.library.R;

/**
 * Checks the notification listener makes when it runs outside the lock screen app
 * (bool.inLibrary false): is this copy genuine, and is the host launcher recent enough.
 */
public class Controls {
    private static final String TAG = "Controls";

    /**
     * Oldest host launcher version that works with this notifier (as NotificationPreferences asks).
     */
    static final int MIN_HOST_VERSION = 72;
    /**
     * The same id each time, so a later warning replaces the earlier one instead of stacking.
     */
    static final int NOTIFICATION_UPDATE = 535;

    /**
     * A copy is genuine only when its signature is verified against the publisher's key. That key
     * is not part of this source, so nothing can be verified: the answer is not genuine.
     */
    public static boolean isGenuine(Context context) {
        Log.w(TAG, "No publisher key to verify " + context.getPackageName() + " against: not genuine");
        return false;
    }

    /**
     * False, with a notification that leads to the store, when an installed host launcher is
     * older than MIN_HOST_VERSION; true otherwise.
     */
    public static boolean isUpdated(Context context) {
        // The first installed host older than MIN_HOST_VERSION ends the check. Hosts after it are
        // not looked at, so at most one notification is posted per call.
        for (String host : WelcomeActivity.HOSTS) {
            PackageInfo info;
            try {
                info = context.getPackageManager().getPackageInfo(host, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A host that is not installed is skipped. With none installed, the answer is
                // true.
                continue;
            }
            if (info.versionCode < MIN_HOST_VERSION) {
                Log.w(TAG, host + " " + info.versionCode + " is older than " + MIN_HOST_VERSION);
                // Opens the host's store page. NEW_TASK is set because the activity is not started
                // from an activity's task.
                Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + host))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Notification notification = new Notification.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setContentTitle(context.getString(R.string.updateRequired))
                        .setContentText(context.getString(R.string.updateRequiredSummary))
                        .setContentIntent(PendingIntent.getActivity(context, 0, market,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                        .setAutoCancel(true)
                        .build();
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_UPDATE, notification);
                return false;
            }
        }
        return true;
    }
}
