/*
 * Shows lock-screen notifications as a scrollable vertical list of NotificationView rows, each
 * tagged with its NotificationItem, and keeps notificationArrayList and those rows in step. Data
 * arrives as broadcasts. Once attached, the view registers notifyreceiver and, if the list is
 * empty, requests a full refresh. onNotificationReceive then adds, increases, replaces or removes
 * items and posts the new row. The touch listener turns a double tap into openNotification and a
 * rightward swipe into dismissNotificationByView. checkForVisibility runs after each change.
 */
package fenrelia.locker.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fenrelia.library.tool;
import fenrelia.locker.LockScreen;
import fenrelia.locker.R;
import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;
import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.NotificationListener;

import java.util.ArrayList;
import java.util.Locale;

public class NotificationList extends ScrollView {
    private static final String TAG = "NotificationList";
    /**
     * Static, so once any instance calls hideOnNoNotification, every NotificationList hides itself
     * when empty; checkForVisibility does nothing while this is false.
     */
    public static boolean mHideNoNotification = false;

    /**
     * Static and read from the notificationsWakeup preference in each init, so the last instance
     * initialised sets it for all; wake-ups also need mWakeUpHelper, created only when this is
     * true.
     */
    public static boolean wakeUpEnabled = false;
    public Notification.WakeUpHelper mWakeUpHelper;
    protected boolean enabled = false;
    /**
     * True from refreshNotification until one second later; while it is set, incoming
     * notifications do not wake the device, so the burst a refresh returns triggers no wake-ups.
     */
    private boolean mIsRefreshing;
    private final ArrayList<NotificationItem> notificationArrayList = new ArrayList<>();

    /**
     * Stays null when init returns early; onNotificationReceive and removeNotificationView check
     * for that, and dismissNotificationByView catches the failure.
     */
    ViewGroup viewList;
    BroadcastReceiver notifyreceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationReceive(context, intent);
        }
    };
    /**
     * Row that received the first tap of a pending double tap, or null.
     */
    View tappedView = null;

    public NotificationList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public NotificationList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NotificationList(Context context) {
        super(context);
        init();
    }

    /**
     * In the layout editor testNotification is forced on, so the preview gets past the enabled
     * check below and shows fake items.
     */
    public void init() {
        if (isInEditMode()) {
            LockScreen.testNotification = true;
        }


        if (!Notification.isNotificationEnabled(getContext()) && !LockScreen.testNotification) {
            return;
        }

        // On API 18 and later, while the notificationPluginEnabledOnce flag still has its default
        // true, the generated enable item is added first.
        if (tool.atLeast(Build.VERSION_CODES.JELLY_BEAN_MR2) && pref.getBoolean(getContext(), "notificationPluginEnabledOnce", true)) {
            notificationArrayList.add(NotificationItem.generateEnableNotificationNotification(getContext()));
        }


        // The five fake items are added only when nothing else was, so in test mode the enable
        // item suppresses them.
        if (LockScreen.testNotification && notificationArrayList.isEmpty()) {
            notificationArrayList.add(NotificationItem.generateFakeNotification(getContext(), this.isInEditMode()));
            notificationArrayList.add(NotificationItem.generateFakeNotification(getContext(), this.isInEditMode()));
            notificationArrayList.add(NotificationItem.generateFakeNotification(getContext(), this.isInEditMode()));
            notificationArrayList.add(NotificationItem.generateFakeNotification(getContext(), this.isInEditMode()));
            notificationArrayList.add(NotificationItem.generateFakeNotification(getContext(), this.isInEditMode()));
        }

        // With fillViewport false the inner LinearLayout keeps its content height instead of being
        // stretched to the scroll view.
        setFillViewport(false);
        viewList = new LinearLayout(getContext());
        ((LinearLayout) viewList).setOrientation(LinearLayout.VERTICAL);
        addView(viewList);

        for (NotificationItem notificationItem : notificationArrayList) {
            View view = createItemView(notificationItem);
            viewList.addView(view);
        }

        checkForVisibility();

        wakeUpEnabled = Pref.getBoolean(getContext(), "notificationsWakeup", false);

        if (wakeUpEnabled) {
            mWakeUpHelper = new Notification.WakeUpHelper(getContext());
        }
    }

    /**
     * The resend is requested only when the list is empty; the resent notifications then arrive
     * through notifyreceiver.
     */
    private void refreshNotification() {
        mIsRefreshing = true;

        if (notificationArrayList.isEmpty()) {
            // Let's update the notification list!
            Intent intent = new Intent(Notification.ACTION_REFRESH_NOTIFICATIONS);
            intent.putExtra(Notification.EXTRA_REQUESTEDBY,
                    getContext().getPackageName());
            getContext().sendBroadcast(intent);
        }
        checkForVisibility();

        // Without a handler nothing could clear the flag later, so it is cleared at once;
        // otherwise it is cleared one second on.
        if (getHandler() == null)
            mIsRefreshing = false;
        else
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsRefreshing)
                        mIsRefreshing = false;
                }
            }, 1000);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is posted. If the view is detached by then, the window token is null and
        // registration is skipped, and enabled stays false so onDetachedFromWindow does not
        // unregister.
        Runnable register = new Runnable() {
            @Override
            public void run() {
                if (getWindowToken() == null)
                    return;
                IntentFilter filter = new IntentFilter(Notification.ACTION_MAIN);
                // When built as a library the broadcasts are app-local through
                // LocalBroadcastManager; otherwise a system-wide receiver accepts only senders
                // holding RECEIVER_PERMISSION.
                if (getResources().getBoolean(R.bool.inLibrary)) {
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(notifyreceiver, filter);
                } else {
                    getContext().registerReceiver(notifyreceiver, filter, NotificationListener.RECEIVER_PERMISSION, null);
                }
                enabled = true;

                refreshNotification();
            }
        };
        post(register);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only what onAttachedToWindow registered is unregistered, through the same manager chosen
        // by inLibrary; an IllegalArgumentException for a receiver that is not registered is
        // printed and ignored.
        if (enabled) {
            try {
                if (getResources().getBoolean(R.bool.inLibrary)) {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(notifyreceiver);
                } else {
                    getContext().unregisterReceiver(notifyreceiver);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }


        if (mWakeUpHelper != null)
            mWakeUpHelper.clear();

        checkForVisibility();
    }

    /**
     * Called when a notification broadcast is received
     *
     * @param context the context in which the receiver is running
     * @param intent  the received notification broadcast
     */
    public void onNotificationReceive(Context context, Intent intent) {
        // action and id default to -1 when absent; an id of -1 later matches any notification from
        // the sender.
        int action = intent.getIntExtra("action", -1);
        int id = intent.getIntExtra("id", -1);
        int activityRequestId = intent.getIntExtra("activityRequestId", 0);
        String tag = intent.getStringExtra("tag");
        String key = intent.getStringExtra("key");
        String sender = intent.getStringExtra("sender");
        android.app.Notification notif = intent.getParcelableExtra("notification");
        if (notif == null)
            notif = new android.app.Notification(); // removals carry none: number 0, handled below

        int icon_resid = notif.icon;

        int number = notif.number;

        @SuppressWarnings("UnnecessaryLocalVariable") CharSequence message = intent.getCharSequenceExtra("message");


        Log.d(TAG, "Notification received: " + "action:" + action + "sender: " + sender + " message: " + message);

        // a decrease down to zero is handled as a removal (action 0)
        if (action == NotificationListener.ACTION_SET_TO && number == 0)
            action = NotificationListener.ACTION_RESET;

        if (action == NotificationListener.ACTION_RESET) {
            removeNotification(sender, id);
        } else {
            // A new or updated notification wakes the device only if wake-up is on, no refresh
            // window is open and the sender is not on the helper's blacklist.
            if (wakeUpEnabled && mWakeUpHelper != null && !mIsRefreshing && !mWakeUpHelper.isInBlacklist(sender)) {
                mWakeUpHelper.wakeUp();
            }
            // The old row for this sender and id is dropped first, so the new row posted below
            // does not duplicate it.
            removeNotificationView(sender, id);
            NotificationItem item;
            // ACTION_INCREASE builds an item with count 1 and merges it into any equal item
            // through addOrIncrease. Every other non-reset action stores the notification's own
            // number and replaces a match, so ACTION_SET_TO with number 3 leaves one item with
            // count 3.
            if (action == NotificationListener.ACTION_INCREASE) {
                item = addOrIncrease(new NotificationItem(getContext(), sender, message, 1, notif, activityRequestId).setIcon(icon_resid).setNotInfo(id, tag, key));
            } else {
                item = addOrReplace(new NotificationItem(getContext(), sender, message, number, notif, activityRequestId).setIcon(icon_resid).setNotInfo(id, tag, key));
            }

            if (viewList != null) {
                // The row is built in a posted runnable and appended at the bottom of viewList,
                // whatever the item's position in the list.
                post(new Runnable() {
                    @Override
                    public void run() {
                        View view = createItemView(item);
                        viewList.addView(view);
                    }
                });
            }
        }
        checkForVisibility();
        printNotificationList();
    }

    @SuppressWarnings("SameParameterValue")
    public boolean isNotificationInList(NotificationItem n) {
        boolean retval = false;
        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).equals(n)) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    /**
     * adds notification n to the list, replacing an existing notification
     * with the same sender and id
     *
     * @param n The notification to add
     * @return n
     */
    public NotificationItem addOrReplace(NotificationItem n) {
        removeNotification(n.getSender(), n.getId());
        notificationArrayList.add(n);
        checkForVisibility();
        return n;
    }


    @SuppressWarnings({"unused", "UnusedReturnValue"})
    public NotificationItem addOrIncrease(NotificationItem n) {
        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).equals(n)) {
                n = notificationArrayList.remove(i).increase(n);
                break;
            }
        }
        notificationArrayList.add(n);
        checkForVisibility();
        return n;
    }

    private void printNotificationList() {
        if (!notificationArrayList.isEmpty()) {
            Log.d(TAG, "Printing list:");
            for (int i = 0; i < notificationArrayList.size(); i++)
                Log.d(TAG, ((1 + i) + ") " + notificationArrayList.get(i).sender));
        }
    }

    /**
     * Removes the first notification from the given sender from the list and its view;
     * if id != -1 only a notification with that id is removed
     *
     * @param sender The package the notification was sent from, shown as "sender" in logcat
     * @param id     the id of the notification to remove, or -1 for any
     * @return true if both the notification and its view were removed
     */
    private boolean removeNotification(String sender, int id) {
        boolean retval = false;
        for (int i = 0; i < notificationArrayList.size(); i++) {
            if (notificationArrayList.get(i).getSender().equals(sender) && (id == -1 || notificationArrayList.get(i).getId() == id)) {
                Log.d(TAG, "removed " + sender);
                notificationArrayList.remove(i);
                retval = true;
                break;
            }
        }
        retval = retval && removeNotificationView(sender, id);
        checkForVisibility();

        return retval;
    }

    /**
     * Rows are matched through the NotificationItem stored as each row's tag, by the same sender
     * and id rule as removeNotification, and only the first match is removed. Returns true when
     * viewList is null.
     */
    private boolean removeNotificationView(String sender, int id) {
        boolean retval = false;
        if (viewList != null) {
            for (int i = 0; i < viewList.getChildCount(); i++) {
                NotificationItem notificationItem = (NotificationItem) viewList.getChildAt(i).getTag();
                if (notificationItem.getSender().equals(sender) && (id == -1 || notificationItem.getId() == id)) {
                    Log.d(TAG, "removed " + sender);
                    viewList.removeViewAt(i);
                    retval = true;
                    break;
                }
            }
        } else {
            retval = true;
        }
        checkForVisibility();
        return retval;
    }

    /**
     * Remove the provided View from the notification view group
     *
     * @param v the notification view to remove
     */
    public void dismissNotificationByView(View v) {
        NotificationItem item = ((NotificationItem) v.getTag());
        Intent intent = new Intent(Notification.ACTION_REMOVE_NOTIFICATION)
                .putExtra("package", item.sender)
                .putExtra("id", item.getId())
                .putExtra("key", item.key)
                .putExtra("tag", item.tag);
        getContext().sendBroadcast(intent);
        notificationArrayList.remove(item);
        try {
            viewList.removeView(v);
        } catch (NullPointerException ignored) {

        }
        checkForVisibility();
    }

    /**
     * Requests the unlock, passing the pending intent of the notification shown by the view
     *
     * @param v Notification View
     */
    public void openNotification(View v) {
        NotificationItem item = (NotificationItem) v.getTag();
        PendingIntent pi = null;
        try {
            pi = item.getPendingIntent();
        } catch (Exception e) {
            Log.e(NotificationList.class.getName(), "Sending contentIntent failed: ");
            e.printStackTrace();
        }
        ((LockScreen) getContext()).requestUnlock(pi);
    }

    /** Called when the user taps a notification: a second tap on the same notification opens it,
     * a first tap shows a "tap again" message for a second
     * @param v The view touched
     */
    public void showTapAgain(final View v) {
        final TextView message = v.findViewById(R.id.not_message);
        // A second tap on the same row opens it, and tappedView stays set to that row afterwards.
        if (tappedView == v)
            openNotification(v);
        else {
            // A first tap on a different row restores the previous row's message before this row
            // is marked.
            if (tappedView != null)
                untap(tappedView);
            message.setText(R.string.tapAgainToShow);
            // After one second untap restores the message, but only if this row is still the
            // tapped one.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    untap(v);
                }
            }, 1000);
        }
        tappedView = v;
    }

    /**
     * Restores the row's message from its tagged item and clears tappedView; any failure, such as
     * a row without a message view, is swallowed.
     */
    public void untap(View tapped) {
        if (tappedView == tapped) {
            try {
                TextView tv = tapped.findViewById(R.id.not_message);
                tv.setText(((NotificationItem) tapped.getTag()).getMessage());
                tappedView = null;
            } catch (Exception e) {
            }
        }
    }


    /**
     * Each child view is filled only if the inflated layout contains it, so the layout may omit
     * any of them. The item set as the row's tag is what removal, dismissal and opening read back.
     */
    public View createItemView(NotificationItem notItem) {
        NotificationView notificationView = new NotificationView(getContext());
        ImageView icon;
        if ((icon = notificationView.findViewById(R.id.not_icon)) != null) {
            // The icon drawable is requested at 56 dp converted to pixels.
            icon.setImageDrawable(notItem.getDrawable(tool.dpToPx(56)));
        }

        ImageView largeIcon;
        if ((largeIcon = notificationView.findViewById(R.id.not_large_icon)) != null) {
            largeIcon.setImageBitmap(notItem.getLargeIcon());
        }

        TextView appName = notificationView.findViewById(R.id.app_name);
        if (appName !=null) {
            appName.setText(notItem.getAppLabel());
        }

        ImageView appIcon = notificationView.findViewById(R.id.app_icon);
        if (appIcon !=null) {
            appIcon.setImageDrawable(notItem.getAppIcon());
        }

        TextView title;
        if ((title = notificationView.findViewById(R.id.not_title)) != null) {
            title.setText(notItem.getTitle(getContext()));

            // The cast to LockScreen is skipped in the layout editor, and the custom font is
            // applied only when LockScreen has one.
            if (!isInEditMode() && ((LockScreen) getContext()).notificationFont != null)
                title.setTypeface(((LockScreen) getContext()).notificationFont);
        }

        TextView message;
        if ((message = notificationView.findViewById(R.id.not_message)) != null) {
            message.setText(notItem.getMessage(getContext()));
            if (!isInEditMode() && ((LockScreen) getContext()).notificationFont != null)
                message.setTypeface(((LockScreen) getContext()).notificationFont);
        }

        TextView time;
        if ((time = notificationView.findViewById(R.id.not_time)) != null) {
            // The not_time view shows the app label in upper case, not a time.
            time.setText(notItem.getAppLabel().toUpperCase(Locale.getDefault()));
        }

        notificationView.setOnTouchListener(otl);

        notificationView.setTag(notItem);
        return notificationView;
    }

    // tap to open, swipe right to dismiss
    protected OnTouchListener otl = new OnTouchListener() {

        float startx;
        // The finger may drift 4 dp horizontally and still count as a tap; a drag must pass 96 dp
        // to dismiss.
        float touchSlop = tool.dpToPx(4);
        float dismissDistance = tool.dpToPx(24 * 4);
        boolean tap;
        VelocityTracker mVelocityTracker;
        MotionEvent rawEvent ;

        @SuppressLint("NewApi")
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mWakeUpHelper != null)
                        mWakeUpHelper.clear();
                    tap = true;
                    startx = event.getX();
                    if (mVelocityTracker == null)
                        mVelocityTracker = VelocityTracker.obtain();
                    // A copy of the event moved to raw screen coordinates feeds the tracker, so
                    // velocity is measured on the screen; the copy is recycled once added.
                    rawEvent = MotionEvent.obtain(event);
                    rawEvent.setLocation(event.getRawX(), event.getRawY());
                    mVelocityTracker.addMovement(rawEvent);
                    rawEvent.recycle();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mVelocityTracker == null)
                        mVelocityTracker = VelocityTracker.obtain();
                    // Once the finger strays past touchSlop horizontally, the gesture stops being
                    // a tap, even if the finger comes back.
                    if (Math.abs(startx - event.getX()) > touchSlop)
                        tap = false;
                    if (tool.atLeast(Build.VERSION_CODES.HONEYCOMB))
                        v.setAlpha(1 - Math.min(1, (event.getX() - startx) / (dismissDistance * 2)));
                    // Only rightward drags move the row. A start at 100 with the finger now at 160
                    // scrolls to -60, shifting the content right; leftward drags clamp to 0.
                    v.scrollTo((int) Math.min(0, startx - event.getX()), 0);
                    rawEvent = MotionEvent.obtain(event);
                    rawEvent.setLocation(event.getRawX(), event.getRawY());
                    mVelocityTracker.addMovement(rawEvent);
                    rawEvent.recycle();

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // A cancel never counts as a tap. A tap shows the tap-again message or opens
                    // the row, then falls through to reset the gesture and snap back.
                    if (tap && event.getAction() == MotionEvent.ACTION_UP) {
                        showTapAgain(v);
                        v.performClick();
                    } else {
                        mVelocityTracker.computeCurrentVelocity(1000);
                        // The row is dismissed when dragged right more than 96 dp or flung right
                        // faster than 1000 px per second. The break skips the reset below, so the
                        // tracker is kept for the next gesture and the row is not snapped back.
                        if ((startx - event.getX() < -dismissDistance) || mVelocityTracker.getXVelocity() > 1000) {
                            ((NotificationView) v).completeDismiss(new Runnable() {
                                @Override
                                public void run() {
                                    dismissNotificationByView(v);
                                }
                            });
                            break;
                        }
                    }
                    // Otherwise the gesture is reset, the tracker released and the row eased back
                    // to rest.
                    startx = 0;
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                    ((NotificationView) v).cancelDismiss();
                    break;
                default:
                    break;
            }
            return true;
        }
    };


    public void hideOnNoNotification() {
        mHideNoNotification = true;
        checkForVisibility();
    }

    @SuppressWarnings("RedundantIfStatement")
    @SuppressLint("NewApi")
    public void checkForVisibility() {
        Log.d(TAG, "checkForVisibility()");
        if (mHideNoNotification) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int visibility = getVisibility();
                    if (notificationArrayList.isEmpty() && visibility != GONE) {
                        setVisibility(GONE);
                        Log.d(TAG, "checkForVisibility(): set visibility to GONE");
                    } else if (!notificationArrayList.isEmpty() && visibility != VISIBLE) {
                        setVisibility(VISIBLE);
                        Log.d(TAG, "checkForVisibility(): set to Visibility to VISIBLE");
                    }
                }
            }, 100);
        }
    }
}
