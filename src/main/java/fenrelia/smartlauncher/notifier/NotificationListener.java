package fenrelia.smartlauncher.notifier;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fenrelia.smartlauncher.library.pref;
import fenrelia.library.tool;
import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.notifier.music.AbsMusicHelper;
import fenrelia.smartlauncher.notifier.music.MusicHelper;
import fenrelia.smartlauncher.notifier.music.MusicHelperLegacy;
import fenrelia.smartlauncher.slVersionCheck.Controls;

import java.util.HashMap;

/**
 * Forwards posted and removed notifications as ACTION_SEND_NOTIFICATION broadcasts. When the
 * inLibrary resource is true they go through LocalBroadcastManager; otherwise they go to receivers
 * holding RECEIVER_PERMISSION. It also answers remove and refresh commands and passes music
 * broadcasts to the music helper.
 */
@TargetApi(value = 18)
public class NotificationListener extends NotificationListenerService implements SharedPreferences.OnSharedPreferenceChangeListener {

    final static public String RECEIVER_PERMISSION = "fenrelia.receiveNotifications";
    public static final String ACTION_SEND_NOTIFICATION = "fenrelia.smartlauncher.notification";
    /**
     * Values of the EXTRA_NOT_ACTION extra: reset the count, add one to it, or set it to the
     * notification's number.
     */
    static public final int ACTION_RESET = 0;
    static public final int ACTION_INCREASE = 1;
    static public final int ACTION_SET_TO = 2;
    static public final String ACTION_REMOVE_NOTIFICATION = "fenrelia.smartlauncher.removeNotification";
    static public final String EXTRA_NOTIFICATION = "notification";
    static public final String ACTION_REFRESH_NOTIFICATIONS = "fenrelia.smartlauncher.refreshNotifications";
    static public final String EXTRA_NOT_FLAGS = "flags";

    static public final String EXTRA_NOT_ACTION = "action";
    static public final String EXTRA_SENDER = "sender";
    static public final String EXTRA_NOT_ID = "id";
    static public final String EXTRA_NOT_TAG = "tag";
    static public final String EXTRA_NOT_KEY = "key";
    static public final String EXTRA_NOT_USER_ID_CODE = "userIdCode";
    static public final String EXTRA_MESSAGE = "message";
    static final int MAX_BITMAP_SIZE = 128;
    static final int PARCELABLE_LIMIT = 500000;
    /**
     * While false, parseNotification drops every posted notification.
     */
    boolean isGenuine = false;
    /**
     * This Intent is shared across parseNotification calls and changed in place. Every extra and
     * the target package must be set on each call, or values from an earlier notification go out.
     */
    Intent notificationIntent;
    pref.Blacklist blacklist;
    /**
     * Maps a group key to the number of members seen. An entry is removed instead of being kept at
     * zero.
     */
    HashMap<String, Integer> groupedNotifications = new HashMap<>();
    AbsMusicHelper mMusicHelper;

    private static final String TAG = "NotificationListener";

    public NotificationListener() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startService(new Intent(this, ContentResolversMonitor.class));

        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            mMusicHelper = new MusicHelper(getApplicationContext());
        } else { //legacy mode
            mMusicHelper = new MusicHelperLegacy(getApplicationContext());
        }

        // Marks that the listener has run at least once. NotificationPreferences reads this flag
        // to skip its enable prompt.
        if (!pref.getBoolean(this, "KEY_FIRSTENABLED", false)) {

            pref.set(this, "KEY_FIRSTENABLED", true);
        }

        // Built before the receivers and the preference listener are registered, since both paths
        // use it.
        blacklist = new pref.Blacklist(getApplicationContext());

        IntentFilter commandsFilter = new IntentFilter();
        commandsFilter.addAction(ACTION_REMOVE_NOTIFICATION);
        commandsFilter.addAction(ACTION_REFRESH_NOTIFICATIONS);

        // Command actions are accepted only from senders holding RECEIVER_PERMISSION.
        registerReceiver(commandsReceiver, commandsFilter, RECEIVER_PERMISSION, null);

        IntentFilter musicFilter = new IntentFilter();
        mMusicHelper.addActions(musicFilter);

        // The same receiver is registered again without a permission. Actions that are not
        // commands go to the music helper.
        registerReceiver(commandsReceiver, musicFilter);

        Log.i(TAG, "CommandsReceiver registered");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Inside the library no version check runs and forwarding starts at once. The missed call
        // and SMS checks run only in the standalone build.
        if (!getResources().getBoolean(R.bool.inLibrary)) {
            versionCheck();
            ContentResolversMonitor.checkMissedCalls(this);
            ContentResolversMonitor.checkUnreadSms(this);
        } else {
            isGenuine = true;
        }

    }

    /**
     * Repeats every 10000 ms for as long as the check fails. Once it passes, notification 534 is
     * cancelled and the update check runs.
     */
    private void versionCheck() {
        isGenuine = Controls.isGenuine(this);


        if (isGenuine) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(534);
        }

        if (isGenuine) {
            Controls.isUpdated(this);
        } else {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    versionCheck();
                }
            }, 10000);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One call removes both registrations made in onCreate, since both use commandsReceiver.
        unregisterReceiver(commandsReceiver);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Reads the extras package, id (default 0), tag and key. From Lollipop only key is used;
     * before that, package, tag and id identify the notification.
     */
    @TargetApi(value = 21)
    public void cancelNotification(Intent intent) {

        String packagename = intent.getStringExtra("package");
        int id = intent.getIntExtra("id", 0);
        String tag = intent.getStringExtra("tag");
        String key = intent.getStringExtra("key");

        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            cancelNotification(key);
        } else {
            cancelNotification(packagename, tag, id);
        }

    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        if (!detectSpecialNotifications(sbn)) {
            parseNotification(sbn, false, null);
        }
    }

    /**
     * Posts from this package and from the listed launcher and locker packages are not forwarded.
     * Instead a notificationOk broadcast confirms that the listener is receiving. Returns true for
     * those posts.
     */
    public boolean detectSpecialNotifications(StatusBarNotification sbn) {
        String packagename = sbn.getPackageName();
        Intent intent = new Intent("fenrelia.smartlauncher.notificationOk");
        boolean isSpecial = false;
        if (packagename.equals("fenrelia.flowerpro") || packagename.equals("fenrelia.flowerfree") || packagename.equals("fenrelia.smartlocker")
                || packagename.equals(getPackageName())) {
            isSpecial = true;
            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendBroadcast(intent, RECEIVER_PERMISSION);
            }
        }
        return isSpecial;
    }

    /**
     * With isRefreshing true the broadcast is addressed only to client, and nothing is sent when
     * client is null or empty.
     */
    public void parseNotification(StatusBarNotification sbn, boolean isRefreshing, String client) {
        if (!isGenuine) {
            return;
        }

        String packageName = sbn.getPackageName();

        // Non-clearable notifications go only to the music helper and are never forwarded.
        if (!sbn.isClearable()) {
            // if not clearable, check if the caller is a music app
            mMusicHelper.parseNotificationPostedPackagename(packageName);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                int maxProgress = sbn.getNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX, 0);
                boolean indeterminate = sbn.getNotification().extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE, false);
                // A nonzero max progress or indeterminate progress means an ongoing task. Such
                // notifications are dropped.
                if (maxProgress != 0 || indeterminate) {
                    return; //discard if there is progress
                }
            }

            if (blacklist.contains(packageName)) {
                return;//if on the blacklist
            }

            Notification notification = sbn.getNotification();

            if (discardFromCategory(notification)) {
                return;
            }

            // Only group summaries and ungrouped notifications get past this point.
            if (isSubNotification(notification)) {
                Log.e(TAG, "Message " + packageName + "is part of a group");
                return;
            }

            if (notificationIntent == null) {
                notificationIntent = new Intent();
                notificationIntent.setAction(ACTION_SEND_NOTIFICATION);
            }

            // A number of zero asks receivers to add one. Any other number replaces the count. The
            // number travels only inside the Notification extra, not as its own extra.
            int count = notification.number;
            if (count == 0) {
                notificationIntent.putExtra(EXTRA_NOT_ACTION, ACTION_INCREASE);

            } else {
                notificationIntent.putExtra(EXTRA_NOT_ACTION, ACTION_SET_TO);

            }

            notificationIntent.putExtra(EXTRA_NOTIFICATION, notification);
            notificationIntent.putExtra(EXTRA_NOT_TAG, sbn.getTag());
            notificationIntent.putExtra(EXTRA_NOT_ID, sbn.getId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only the hash code of the user is sent, not the user handle.
                notificationIntent.putExtra(EXTRA_NOT_USER_ID_CODE, sbn.getUser().hashCode());
                notificationIntent.putExtra(EXTRA_NOT_KEY, sbn.getKey());
            }


            // -1 marks that the flags were not read, which happens below KitKat Watch.
            int flags = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                flags = notification.flags;
            }
            notificationIntent.putExtra(EXTRA_NOT_FLAGS, flags);

            if (isRefreshing) {
                if (client == null || client.equals("")) {
                    return;
                }

                notificationIntent.setPackage(client);
            } else {
                // Clears a package left by an earlier refresh, so normal posts reach every
                // permitted receiver.
                notificationIntent.setPackage(null);
            }

            // The text stays empty when tickerText is null; the NullPointerException is caught for
            // that case.
            String text = "";

            try {
                text = notification.tickerText.toString();
            } catch (NullPointerException e) {
                Log.e(TAG, "Cannot get message from notification");
            }

            notificationIntent.putExtra(EXTRA_MESSAGE, text);
            notificationIntent.putExtra(EXTRA_SENDER, packageName);


            // Inflates the notification's own view and sends its text2 text in place of the
            // ticker. Any failure, including a missing text2 view, keeps the ticker text.
            if (notification.contentView != null) {
                try {
                    View remoteView = notification.contentView.apply(this, null);

                    final TextView tvMessage = remoteView.findViewById(android.R.id.text2);
                    notificationIntent.putExtra(EXTRA_MESSAGE, tvMessage.getText().toString());
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }

            if (getResources().getBoolean(R.bool.inLibrary)) {
                // Synchronous delivery lets local receivers read the shared Intent before the next
                // notification changes it.
                LocalBroadcastManager.getInstance(this).sendBroadcastSync(notificationIntent);
            } else {
                sendBroadcast(notificationIntent, RECEIVER_PERMISSION);
            }
        }
    }

    /**
     * The first member of a group sets its count to 1, and each later member adds 1.
     */
    @TargetApi(value = 20)
    private void collectCountForGroupedNotification(Notification notification) {
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            String group = notification.getGroup();

            Integer count = groupedNotifications.get(group);

            if (count == null) {
                count = 1;
                groupedNotifications.put(group, count);
            } else {
                count++;
                groupedNotifications.put(group, count);
            }

            String key = notification.getSortKey();

        }
    }

    /**
     * Lowers the group's count, so 3 becomes 2, and a count of 1 removes the entry. A null or
     * untracked group changes nothing.
     */
    @TargetApi(value = 21)
    private boolean removeGroupedNotification(Notification notification) {
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            String group = notification.getGroup();
            if (group != null) {
                Integer count = groupedNotifications.remove(group);

                if (count != null && count > 1) {
                    groupedNotifications.put(group, --count);
                }
            }
        }
        return false;
    }

    /**
     * Drops the promo, recommendation, error, system, transport and service categories. Before
     * Lollipop, or when there is no category, nothing is discarded.
     */
    @TargetApi(value = 21)
    boolean discardFromCategory(Notification notification) {
        boolean discard = false;
        if (!tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            return false;
        }

        if (notification.category != null) {
            switch (notification.category) {
                case Notification.CATEGORY_PROMO:
                case "recommendation":
                case Notification.CATEGORY_ERROR:
                case Notification.CATEGORY_SYSTEM:
                case Notification.CATEGORY_TRANSPORT:
                case Notification.CATEGORY_SERVICE:
                    discard = true;
                default:
                    //do nothing
            }
        }
        return discard;
    }

    /**
     * True only for a group summary, which has both a group and FLAG_GROUP_SUMMARY.
     */
    @TargetApi(value = 21)
    private boolean isAggregatedNotification(Notification notification) {
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            boolean isAggregate = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            if (notification.getGroup() != null && isAggregate) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a group member that is not the summary. Always false before Lollipop.
     */
    @TargetApi(value = 21)
    private boolean isSubNotification(Notification notification) {
        if (tool.atLeast(Build.VERSION_CODES.LOLLIPOP)) {
            boolean isAggregate = (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
            if (notification.getGroup() != null && !isAggregate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends every active notification again, addressed only to requestedBy. A SecurityException or
     * a null list is logged and nothing is sent.
     */
    protected void refreshNotification(String requestedBy) {

        StatusBarNotification[] currentStatusBarNotification;
        try {
            currentStatusBarNotification = getActiveNotifications();
        } catch (SecurityException ex) {
            Log.e("refreshNotification", "Failed", ex.fillInStackTrace());
            return;
        }

        if (currentStatusBarNotification == null) {
            Log.e("refreshNotification", "currentStatusBarNotification is null");
            return;
        }

        for (StatusBarNotification sbnItem : currentStatusBarNotification) {
            parseNotification(sbnItem, true, requestedBy);
        }
    }

    /**
     * A removal from the phone package sets its count to 0 under the plain extra "count". Any
     * other removal sends ACTION_RESET with the notification id.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        removeGroupedNotification(sbn.getNotification());

        String packagename = sbn.getPackageName();

        mMusicHelper.checkDismissedPlayer(packagename);

        if (packagename.equals("com.android.phone")) {

            Intent intent = new Intent();
            intent.setAction(ACTION_SEND_NOTIFICATION);
            intent.putExtra(EXTRA_NOT_ACTION, ACTION_SET_TO);
            intent.putExtra("count", 0);
            intent.putExtra(EXTRA_SENDER, "com.android.phone");

            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendBroadcast(intent, RECEIVER_PERMISSION);
            }

        } else {
            Intent intent = new Intent();
            intent.setAction(ACTION_SEND_NOTIFICATION);
            intent.putExtra(EXTRA_NOT_ACTION, ACTION_RESET);
            intent.putExtra(EXTRA_NOT_ID, sbn.getId());
            intent.putExtra(EXTRA_SENDER, packagename);

            if (getResources().getBoolean(R.bool.inLibrary)) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendBroadcast(intent, RECEIVER_PERMISSION);
            }
        }
    }

    BroadcastReceiver commandsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "CommandsReceiver: " + intent.toString());

            // Music actions reach the default branch through the registration made without a
            // permission.
            switch (intent.getAction()) {
                case ACTION_REMOVE_NOTIFICATION:
                    cancelNotification(intent);
                    break;
                case ACTION_REFRESH_NOTIFICATIONS:

                    String requestedBy = intent.getStringExtra("requested_by");
                    refreshNotification(requestedBy);

                    break;
                default:
                    mMusicHelper.processBroadcasts(intent);
                    break;
            }
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reloading makes the next posted notification check against the new list.
        if (key.equals("KEY_BLACKLIST2")) {
            blacklist.reload();
        }
    }

}
