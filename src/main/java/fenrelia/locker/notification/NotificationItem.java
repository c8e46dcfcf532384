package fenrelia.locker.notification;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import fenrelia.locker.R;
import fenrelia.locker.preferences.LockPreferences;
import fenrelia.logger.Log;

import java.text.Collator;
import java.util.Random;

/**
 * Class for handling an instance of notification.
 */
public class NotificationItem implements Comparable<NotificationItem> {
    /**
     * Number of unseen instances.
     */
    private int count;
    /**
     * Code of the instance.
     */
    private int requestId;
    /**
     * Package name of the notification sender.
     */
    String sender;
    /**
     * Copy of getMessage.
     */
    private CharSequence message;
    /**
     * Original message extracted via the notification listening service.
     */
    private CharSequence omessage;
    /**
     * Time of the notification deploy.
     */
    private long when;
    /**
     * Type of the notification.
     */
    private int type;
    private int id = Notification.IGNORE_ID;
    String tag;
    String key;
    /**
     * Reference to a large-sized RemoteViews. It is used when no native notification is available.
     */
    private RemoteViews bigContentView;
    /**
     * Reference to the native notification.
     */
    private android.app.Notification notification;
    /**
     * Icon resource id.
     */
    private int icon_resid = 0;
    /**
     * Reference to the pending intent of this notification.
     * It is used only when no native notification is available.
     */
    private PendingIntent pendingIntent;
    /**
     * Tag used in logging.
     */
    private static final String TAG = "Notification";

    /**
     * Type call
     */
    private static final int TYPE_CALL = 0;
    /**
     * Type sms
     */
    private static final int TYPE_SMS = 1;
    /**
     * Type mail
     */
    private static final int TYPE_MAIL = 2;
    /**
     * Type other
     */
    private static final int TYPE_OTHER = 9;
    /**
     * Handling context.
     */
    private Context mContext;

    /**
     * Returns the RemoteViews stored in this notification.
     */
    public RemoteViews getBigContentView() {
        // bigContentView exists on the platform notification only from API 16; below that, or with
        // no notification, the locally set view is returned.
        if (notification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return notification.bigContentView;
        else
            return bigContentView;
    }


    /**
     * Returns a dummy notification instance.
     *
     * @param context  Handling context.
     * @param editmode True if the edit mode is active; no pending intent is attached then.
     * @return The notification instance.
     */
    public static NotificationItem generateFakeNotification(Context context, boolean editmode) {
        // Sample item with count 1. In edit mode it has no pending intent, so tapping it does
        // nothing.
        return new NotificationItem(context, "com.facebook.katana",
                "Emily tagged you in a picture", 1, editmode ? null : Notification.generatePendingIntent(context));
    }

    /**
     * Returns the pending intent of this notification.
     */
    public PendingIntent getPendingIntent() {
        // A native notification's content intent takes precedence over the locally stored one.
        return notification != null ? notification.contentIntent : pendingIntent;
    }

    /**
     * Returns notification identity code.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the notification identity code.
     *
     * @param pId New id
     */
    public void setId(int pId) {
        id = pId;
    }


    /**
     * Sets the icon resource id of the notification.
     *
     * @param pIconId Icon resource id.
     */
    public NotificationItem setIcon(int pIconId) {
        icon_resid = pIconId;
        return this;
    }

    /**
     * Sets the big content view for this instance.
     *
     * @param pViews Big content view.
     */
    public NotificationItem setBigContent(RemoteViews pViews) {
        bigContentView = pViews;
        return this;
    }

    /**
     * Sets important notification-specific informations used for its handling.
     *
     * @param pId  System provided notification identifier.
     * @param pTag System provided notification tag.
     * @param key  System provided notification key
     */
    public NotificationItem setNotInfo(int pId, String pTag, String key) {
        id = pId;
        tag = pTag;
        this.key = key;
        return this;
    }

    /**
     * Used for items without a native notification. The parcelable must be a PendingIntent or
     * null, or the cast throws.
     */
    private NotificationItem(Context pContext, String senderPackname, CharSequence messageText, int itemCount, Parcelable parcelable) {
        mContext = pContext;
        pendingIntent = (PendingIntent) parcelable;
        sender = senderPackname;
        omessage = messageText;
        count = itemCount;
        // -1 marks an item with no request code.
        requestId = -1;
        when = System.currentTimeMillis();
        // Must run last: it reads sender, omessage and count to set message and type.
        elaborateTypeMessage();
    }

    /**
     * Default constructor.
     *
     * @param pContext  Handling context
     * @param senderPackname Notification sender as an Android package name
     * @param messageText Message of the notification
     * @param itemCount Assigned number of instances of the notification.
     * @param nativeNotification Reference to the native notification.
     * @param requestId Code for this notification type (and instance).
     */
    public NotificationItem(Context pContext, String senderPackname, CharSequence messageText, int itemCount, android.app.Notification nativeNotification, int requestId) {
        mContext = pContext;
        notification = nativeNotification;
        sender = senderPackname;
        omessage = messageText;
        count = itemCount;
        this.requestId = requestId;
        when = System.currentTimeMillis();

        elaborateTypeMessage();
    }

    /**
     * Returns the label of the sender app, or "Unknown" if it cannot be found.
     */
    public String getAppLabel() {
        PackageManager lPackageManager = mContext.getPackageManager();
        ApplicationInfo lApplicationInfo = null;
        try {
            lApplicationInfo = lPackageManager.getApplicationInfo(sender, 0);
        } catch (final Exception e) {
        }
        // Falls back to "Unknown" when the sender package is not installed or the lookup fails.
        return (String) (lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
    }

    /**
     * Gets sender of the notification.
     * A sender can be used to identify a plugin.
     *
     * @return Message sender.
     */
    public String getSender() {
        return sender;
    }

    /**
     * Gets message of the notification.
     *
     * @return Notification message.
     */
    public String getMessage() {
        // Throws if message is null. elaborateTypeMessage sets it from resources or omessage, but
        // a null-free omessage is assumed.
        final StringBuilder sb = new StringBuilder(message.length());
        sb.append(message);
        return sb.toString();
    }

    /**
     * Gets message type.
     *
     * @return the message type.
     */
    public int getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public NotificationItem increase(NotificationItem notificationItem) {
        ++count;
        // The count grows by one, while the notification, intent, request code and original
        // message are taken from the newer item.
        notification = notificationItem.notification;
        pendingIntent = notificationItem.pendingIntent;
        requestId = notificationItem.requestId;
        omessage = notificationItem.omessage;
        // message and type are recomputed from the new message and count.
        elaborateTypeMessage();
        Log.d(TAG, "increase: " + sender + " " + count + " " + message);
        return this;
    }

    /**
     * Defines the type of notification
     */
    private void elaborateTypeMessage() {
        // A null sender becomes "" so the equals checks below cannot throw and the item falls into
        // the other type.
        if (sender == null)
            sender = "";
        // With an empty original message, a quantity string built from count is shown, e.g. count
        // 3 gives the plural form for three items.
        boolean emptyOMessage = (omessage == null || omessage.equals("")) ? true : false;
        if (sender.equals("com.android.phone") || sender.equals("com.android.contacts")) { //now it's a phone call
            if (emptyOMessage)
                message = mContext.getResources().getQuantityString(R.plurals.missedCalls, count, count);
            else
                message = omessage;
            type = TYPE_CALL;
        } else if (sender.equals("com.android.mms")) {
            if (emptyOMessage) {
                message = mContext.getResources().getQuantityString(R.plurals.unreadMessages, count, count);
            } else {
                message = omessage;
            }
            type = TYPE_SMS;
        } else if (sender.equals("com.google.android.gm") || sender.equals("com.android.email")) {
            //now it's a mail type.
            if (emptyOMessage) {
                message = mContext.getResources().getQuantityString(R.plurals.unreadMails, count, count);
            } else {
                message = omessage;
            }
            type = TYPE_MAIL;
        } else { //other type.
            if (emptyOMessage) {
                message = mContext.getResources().getQuantityString(R.plurals.unreadNotifications, count, count);
            } else
                message = omessage;
            type = TYPE_OTHER;
        }
    }

    /**
     * Returns the appropriate Drawable for this notification.
     *
     * @param size Size of the drawable.
     * @return Drawable Drawable of the notification.
     */
    public Drawable getDrawable(int size) {
        PackageManager pm = mContext.getPackageManager();
        // Order of choice: composed large icon, then the sender's app icon, then icon_resid from
        // the sender's resources, then a type icon bundled with this app.
        Drawable drawable = getAppIcon();
        try {
            Bitmap notificationLargeIcon = getLargeIcon();
            if (notificationLargeIcon != null)
                return new BitmapDrawable(createNotificationIcon(size, notificationLargeIcon, drawable));
        } catch (Exception e) {
            // nothing to do
        }
        if (drawable == null) {
            try {
                final Resources res = pm.getResourcesForApplication(sender);
                // icon_resid defaults to 0, so without setIcon this lookup fails and the type icon
                // is used.
                drawable = res.getDrawable(icon_resid);
            } catch (Exception e) {
                drawable = mContext.getResources().getDrawable(getIconResid());
            }
        }
        return drawable;
    }

    /**
     * Gets the icon bitmap of a notification.
     * This only works in API>=19.
     *
     * @return Icon bitmap. Null on failure.
     */
    public Bitmap getLargeIcon() {
        // Large icon is read from extras, which needs API 19. Any failure gives null.
        if ((notification != null) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            try {
                return notification.extras.getParcelable(android.app.Notification.EXTRA_LARGE_ICON);
            } catch (Exception | IllegalAccessError e) {
                // nothing to do
            }

        return null;
    }

    /**
     * Builds the notification icon from the large icon with the app icon on its corner.
     *
     * @param size                      Size of the icon
     * @param notificationLargeIcon     The internal notification icon.
     * @param appIcon                   The app icon.
     * @return The composed icon.
     */
    @NonNull
    private Bitmap createNotificationIcon(int size, Bitmap notificationLargeIcon, Drawable appIcon) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        //copying the notification icon
        int notificationSize = (int) ((float) size * 0.95f);
        RectF dst_r = new RectF((size - notificationSize) / 2.0f, (size - notificationSize) / 2.0f, (size + notificationSize) / 2.0f, (size + notificationSize) / 2.0f);
        canvas.drawBitmap(notificationLargeIcon, null, dst_r, new Paint(Paint.FILTER_BITMAP_FLAG));

        //creating the frame
        Paint circleFilter = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleFilter.setStyle(Paint.Style.STROKE);
        circleFilter.setColor(Color.WHITE);
        // A stroke as wide as the icon, with DST_OUT, clears pixels outside the circle and leaves
        // a round cutout. The stroke's inner edge sits at radius notificationSize / 2.
        circleFilter.setStrokeWidth(notificationSize);
        circleFilter.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawCircle((float) size / 2, (float) size / 2, notificationSize, circleFilter);

        //drawing the appIcon
        if (appIcon != null) {
            // The app icon is drawn last, over the bottom-right quarter.
            appIcon.setBounds(size / 2, size / 2, size, size);
            appIcon.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Gets the type-specific icon resid.
     *
     * @return Icon resid.
     */
    private int getIconResid() {
        int resId;
        switch (getType()) {
            case TYPE_CALL:
                resId = R.drawable.not_call;
                break;
            case TYPE_SMS:
                resId = R.drawable.not_message;
                break;
            case TYPE_MAIL:
                resId = R.drawable.not_mail;
                break;
            default:
                // plugin notification types
                try {
                    // Looks for a bundled drawable named after the sender, e.g. sender a.b gives
                    // not_a_b. A result of 0 means not found.
                    resId = mContext.getResources().getIdentifier("not_" + sender.replace(".", "_"), "drawable", mContext.getPackageName());
                    if (resId > 0)
                        break;
                } catch (final Exception e) {
                    //nothing to do up to now.
                }
                try {
                    resId = mContext.getResources().getIdentifier("not_" + sender.replace(".", "_"), "drawable", mContext.getPackageName());
                    if (resId > 0)
                        break;
                } catch (final Exception e) {
                    //nothing to do up to now.
                }
                // Reached when no sender-specific drawable exists.
                resId = R.drawable.not_other;
                break;
        }
        return resId;
    }

    /**
     * Returns the original app icon of the notification.
     */
    public Drawable getAppIcon() {
        Drawable icon = null;
        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(sender, 0);
            icon = applicationInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            // nothing to do
        }
        return icon;
    }

    /**
     * Notification instances are equal iff they have the same sender and id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // Equality uses only sender and id. Hash codes are not overridden to match, so hashed
        // collections are not consistent with this.
        if (TextUtils.equals(sender, ((NotificationItem) obj).sender) && (id == ((NotificationItem) obj).id))
            return true;
        else
            return false;
    }

    public long getWhen() {
        return when;
    }

    /**
     * Sets the latest unseen timestamp for this object.
     *
     * @param lastseen Latest unseen run timestamp in long format.
     */
    public void setWhen(long lastseen) {
        when = lastseen;
    }

    /**
     * Auxiliary dumping function for debug purposes.
     *
     * @return string containing the object's informations.
     */
    @Override
    public String toString() {
        return sender + ": " + message;
    }

    /**
     * Compares this instance with the specified Notification for order.
     *
     * @param other
     * @return the time difference if the senders are equal, otherwise the
     * alphabetical comparison of the senders.
     */
    @Override
    public int compareTo(final NotificationItem other) {
        // Differing senders sort by the collator. Equal senders sort by time.
        if (sender.equals(other.sender))
            // same sender, ordered by time
            return Long.compare(when, other.when);
        else
            // different sender, alphabetical order.
            return Collator.getInstance().compare(sender, other.sender);
    }

    /**
     * Get the notification key
     *
     * @return The key
     */
    public String getKey() {
        return key;
    }

    /**
     * Generates a notification which requests the user to enable notification.
     */
    public static NotificationItem generateEnableNotificationNotification(Context context) {
        final Random randCode = new Random();
        Intent notificationPrefsIntent = new Intent(context, LockPreferences.class);
        notificationPrefsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationPrefsIntent.setAction("enableNotifications");
        // The random number is passed as the item count. FLAG_CANCEL_CURRENT with request code 0
        // replaces any earlier intent of this kind.
        return new NotificationItem(context, context.getPackageName(), context.getString(R.string.enableNotificationButton), randCode.nextInt(), PendingIntent.getActivity(context, 0, notificationPrefsIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Returns the title of the notification.
     */
    @SuppressLint("NewApi")
    @NonNull
    CharSequence getTitle(Context context) {
        CharSequence title = null;
        //title setup
        try {
            // Extras need API 19; any error falls through to scraping the content view.
            if (notification != null) {
                title = notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE);
            }
        } catch (Throwable e) {
            // nothing to do
        }

        //use a fallback for the text
        if (title == null) {
            try {
                View contentView = getBigContentView().apply(context, null);
                TextView titleText = contentView.findViewById(android.R.id.title);
                title = titleText.getText().toString();
            } catch (Throwable t) {
                // nothing to do
            }
            // The app label is the last fallback, so the result is never null.
            title = title != null ? title : getAppLabel();
        }
        return title;
    }

    /**
     * Returns the message of the notification
     */
    @NonNull
    CharSequence getMessage(Context context) {
        CharSequence message = null;

        if (notification != null) {
            try {
                // Extras text is returned at once when present. Otherwise the content view is
                // scraped.
                message = notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
                if (message != null) {
                    return message;
                }
            } catch (Throwable t) {
                // nothing to do
            }
        }

        try {
            View contentView = getBigContentView().apply(context, null);
            TextView messageText = contentView.findViewById(android.R.id.text2);
            message = messageText.getText().toString();

            // If text2 is empty, two more fixed view ids are tried in turn. Each is used only if
            // present and its text is not empty.
            if (message.length() == 0) {
                messageText = contentView.findViewById(0x01020075);
                //scraping the strings

                if (messageText != null) {
                    message = messageText.getText().toString();
                }
            }

            if (message.length() == 0) {
                messageText = contentView.findViewById(0x01020083);
                //scraping the strings

                if (messageText != null) {
                    message = messageText.getText().toString();
                }
            }

        } catch (Exception e) {
            // Any failure, including a null content view, falls back to the stored message text.
            message = getMessage();
        }

        return message;
    }
}
