package fenrelia.locker.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import fenrelia.Device;
import fenrelia.locker.R;
import fenrelia.locker.TestLockScreen;
import fenrelia.locker.preferences.Pref;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.ContentResolversMonitor;
import fenrelia.smartlauncher.notifier.NotificationListener;

/**
 * Notifications from the system (NotificationListener) and from the call log and SMS inbox
 * (ContentResolversMonitor) as rows of the lock screen's NotificationList.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationListTest {
    private static final String CHAT = "com.example.chat";
    private static final String BLOCKED = "com.example.blocked";

    private Application app;
    private TestLockScreen lock;
    private NotificationList list;
    private NotificationListener listener;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        install(CHAT, "Chat");
        install(BLOCKED, "Blocked");
        // notification access granted: no "enable notifications" row
        pref.set(app, pref.KEY_SHOW_NOTIFICATION_ADVICE, false);
        new pref.Blacklist(app).add(BLOCKED);

        ShadowSettings.setCanDrawOverlays(true);
        lock = Device.start(TestLockScreen.class);
        list = new NotificationList(lock);
        ((ViewGroup) lock.getDecorView()).addView(list);
        listener = Robolectric.buildService(NotificationListener.class).create().get();
        idle();
    }

    @After
    public void tearDown() {
        // unregisters the list from the process-wide LocalBroadcastManager
        ((ViewGroup) lock.getDecorView()).removeView(list);
    }

    @Test
    public void postedNotificationIsShownUnlessBlacklistedOrOngoing() {
        post(CHAT, 7, notification("Anna", "Dinner at 8?", "chat://anna").build());
        post(BLOCKED, 1, notification("Sale", "Buy now", "shop://sale").build());
        post(CHAT, 8, notification("Backup", "Uploading", "chat://backup").setOngoing(true).build());

        assertEquals(1, list.viewList.getChildCount());
        View row = list.viewList.getChildAt(0);
        assertEquals("Chat", text(row, R.id.app_name));
        assertEquals("Anna", text(row, R.id.not_title));
        assertEquals("Dinner at 8?", text(row, R.id.not_message));
        assertNotNull(((ImageView) row.findViewById(R.id.not_icon)).getDrawable());
    }

    @Test
    public void updateReplacesTheRowAndSystemRemovalDropsIt() {
        list.hideOnNoNotification();
        StatusBarNotification first = post(CHAT, 7, notification("Anna", "Dinner at 8?", "chat://anna").build());
        post(CHAT, 7, notification("Anna", "Make it 9", "chat://anna").build());

        assertEquals(1, list.viewList.getChildCount());
        assertEquals("Make it 9", text(list.viewList.getChildAt(0), R.id.not_message));

        listener.onNotificationRemoved(first);
        idle();
        assertEquals(0, list.viewList.getChildCount());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void systemRemovalDropsOnlyThatNotificationOfTheApp() {
        post(CHAT, 20, notification("Anna", "Dinner at 8?", "chat://anna").build());
        StatusBarNotification bob = post(CHAT, 21, notification("Bob", "Call me", "chat://bob").build());

        listener.onNotificationRemoved(bob);
        idle();
        assertEquals(1, list.viewList.getChildCount());
        assertEquals("Anna", text(list.viewList.getChildAt(0), R.id.not_title));
    }

    @Test
    public void swipeRightCancelsInTheSystemAndTwoTapsUnlockWithTheIntent() {
        post(CHAT, 7, notification("Anna", "Dinner at 8?", "chat://anna").build());
        post(CHAT, 9, notification("Bob", "Call me", "chat://bob").build());

        touch(list.viewList.getChildAt(0), 10, 400);
        assertEquals(1, list.viewList.getChildCount());
        StatusBarNotification[] active = listener.getActiveNotifications();
        assertEquals(1, active.length);
        assertEquals(9, active[0].getId());

        View bob = list.viewList.getChildAt(0);
        // a vertical scroll takes the gesture over: no tap
        long t = SystemClock.uptimeMillis();
        bob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        bob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 10, 20, 0));
        assertEquals("Call me", text(bob, R.id.not_message));
        touch(bob, 10, 10);
        assertEquals(app.getString(R.string.tapAgainToShow), text(bob, R.id.not_message));
        touch(bob, 10, 10);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("chat://bob"), opened.getData());
    }

    @Test
    public void notificationWakesTheScreenWhenSetTo() {
        Pref.set(app, Pref.KEY_NOTIFICATIONS_WAKEUP, true);
        // the lock screen shown anew reads the setting
        lock.createMainWindow(R.layout.lockscreen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        post(CHAT, 7, notification("Anna", "Dinner at 8?", "chat://anna").build());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void missedCallsAndUnreadSmsShowAsCountedRows() {
        Robolectric.setupContentProvider(Rows.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(Rows.class, "sms");
        Robolectric.buildService(ContentResolversMonitor.class).create().startCommand(0, 1);
        idle();

        assertEquals(2, list.viewList.getChildCount());
        assertEquals("2 missed calls", text(list.viewList.getChildAt(0), R.id.not_message));
        assertEquals("2 unread messages", text(list.viewList.getChildAt(1), R.id.not_message));
    }

    /**
     * Two rows for any query: two new missed calls, two unread SMS.
     */
    public static class Rows extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1});
            cursor.addRow(new Object[]{2});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Notification.Builder notification(String title, String text, String uri) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return new Notification.Builder(app)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(app, uri.hashCode(), open, PendingIntent.FLAG_IMMUTABLE));
    }

    private StatusBarNotification post(String packageName, int id, Notification notification) {
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis());
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * A finger down at fromX, moved to toX, lifted.
     */
    private void touch(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        if (toX != fromX)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 20, 0));
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}
