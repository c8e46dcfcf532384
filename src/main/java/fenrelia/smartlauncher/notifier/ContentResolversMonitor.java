package fenrelia.smartlauncher.notifier;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;

import fenrelia.logger.Log;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.library.R;

/**
 * Watches the missed calls and the unread SMS while the "CallSMSNotification" setting is on, and
 * reports their counts with the notification broadcast NotificationListener sends, as sender
 * "com.android.phone" (calls) or "com.android.mms" (SMS).
 */
public class ContentResolversMonitor extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "ContentResolversMonitor";

    static final String SENDER_CALLS = "com.android.phone";
    static final String SENDER_SMS = "com.android.mms";
    static final Uri SMS_URI = Uri.parse("content://sms");
    static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    ContentObserver callsObserver;
    ContentObserver smsObserver;
    boolean observing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (isEnabled(this)) {
            startObserving();
            return START_STICKY;
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        stopObserving();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (pref.KEY_CALLSMS.equals(key)) {
            if (isEnabled(this)) {
                startObserving();
            } else {
                stopSelf();
            }
        }
    }

    private void startObserving() {
        if (observing) {
            return;
        }
        Handler handler = new Handler();
        callsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                checkMissedCalls(ContentResolversMonitor.this);
            }
        };
        smsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                checkUnreadSms(ContentResolversMonitor.this);
            }
        };
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callsObserver);
        getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
        // a lock screen that comes up asks again for what is there
        registerReceiver(refreshReceiver, new IntentFilter(NotificationListener.ACTION_REFRESH_NOTIFICATIONS), NotificationListener.RECEIVER_PERMISSION, null);
        observing = true;

        checkMissedCalls(this);
        checkUnreadSms(this);
    }

    private void stopObserving() {
        if (!observing) {
            return;
        }
        getContentResolver().unregisterContentObserver(callsObserver);
        getContentResolver().unregisterContentObserver(smsObserver);
        unregisterReceiver(refreshReceiver);
        observing = false;
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkMissedCalls(ContentResolversMonitor.this);
            checkUnreadSms(ContentResolversMonitor.this);
        }
    };

    static boolean isEnabled(Context context) {
        return pref.getBoolean(context, pref.KEY_CALLSMS, true);
    }

    /**
     * Counts the new missed calls and reports them as "com.android.phone".
     *
     * @return the count, or -1 if the setting is off or the call log cannot be read
     */
    public static int checkMissedCalls(Context context) {
        if (!isEnabled(context)) {
            return -1;
        }
        int count = count(context, CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
                new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE), "1"});
        if (count >= 0) {
            Intent callLog = new Intent(Intent.ACTION_VIEW, CallLog.Calls.CONTENT_URI);
            sendCount(context, SENDER_CALLS, count, callLog);
        }
        return count;
    }

    /**
     * Counts the unread SMS in the inbox and reports them as "com.android.mms".
     *
     * @return the count, or -1 if the setting is off or the SMS cannot be read
     */
    public static int checkUnreadSms(Context context) {
        if (!isEnabled(context)) {
            return -1;
        }
        int count = count(context, SMS_INBOX_URI, "read = ?", new String[]{"0"});
        if (count >= 0) {
            Intent messaging = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MESSAGING);
            sendCount(context, SENDER_SMS, count, messaging);
        }
        return count;
    }

    private static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot read " + uri, e);
            return -1;
        }
        if (cursor == null) {
            Log.e(TAG, "No provider for " + uri);
            return -1;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Sends the count the way NotificationList reads it: action "set to", the count as the number
     * of the "notification" extra, no message (NotificationItem shows the sender's plural).
     */
    private static void sendCount(Context context, String sender, int count, Intent contentIntent) {
        Log.d(TAG, sender + ": " + count);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification notification = new Notification();
        notification.number = count;
        notification.when = System.currentTimeMillis();
        notification.contentIntent = PendingIntent.getActivity(context, sender.hashCode(), contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intent = new Intent(NotificationListener.ACTION_SEND_NOTIFICATION);
        intent.putExtra(NotificationListener.EXTRA_NOT_ACTION, NotificationListener.ACTION_SET_TO);
        intent.putExtra("count", count);
        intent.putExtra(NotificationListener.EXTRA_NOTIFICATION, notification);
        intent.putExtra(NotificationListener.EXTRA_SENDER, sender);

        if (context.getResources().getBoolean(R.bool.inLibrary)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent, NotificationListener.RECEIVER_PERMISSION);
        }
    }
}
