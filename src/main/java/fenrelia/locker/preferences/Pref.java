/*
 * Static helpers for reading and writing the app's settings, all stored in one private
 * SharedPreferences file named after the package name. Callers pass one of the key constants below
 * together with a Context to the typed getters and setters, and each accessor opens that same file
 * again. Setters write with apply(), which updates the in-memory values at once and writes to disk
 * later, so a read that follows sees the new value immediately. Reads that meet a value of the
 * wrong type recover in different ways per type: booleans are removed and reset to the default,
 * and ints are tried first as strings. A few helpers also pick from arrays and load array
 * resources by name, returning a fallback instead of throwing.
 */
package fenrelia.locker.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;

import fenrelia.library.tool;

public class Pref {
    public static final String KEY_NOTIFICATIONS = "notifications";
    public static final String KEY_LOCK_VOLUME_KEY = "lockVolumeKey";
    public static final String KEY_TORCH_SHORTCUT = "torchShortcut";
    public static final String KEY_SCREEN_ORIENTATION = "screenOrientation";

    /**
     * Keys that are not final are mutable public statics, and reassigning one changes the stored
     * name for every caller that reads it afterwards.
     */
    public static String KEY_RECOVERYEMAIL = "recoveryEmail";
    public static String KEY_HIDDENAPPSPASSWORD = "hiddenAppsPassword";
    public static final String KEY_OPENSECURITYPANEL = "SecurityPanel";
    public static final String KEY_CALENDARS_CATEGORY = "calendarsCategory";
    /**
     * Holds the same string as KEY_DEFAULTSCREEN, so both constants address one stored entry.
     */
    public static String key_default_screen = "key_default_screen";
    public static String key_indicator_on = "key_indicator_on";
    public static final String KEY_GRIDTRANSITION = "DrawerAnimation";
    public static String KEY_USINGMODE = "UsingMode";
    public static String KEY_USERMODE = "UserMode";
    public static final String KEY_DISABLE_SYSTEM_LOCKSCREEN = "disableSystemLockScreen";
    public static String KEY_PREVENTCHANGES = "PreventChanges";
    /**
     * Same stored name as KEY_SECURITY_FEEDBACK, so the two constants share one value.
     */
    public static String KEY_PIN_FEEDBACK = "securityFeedback";
    /**
     * Stored name differs from KEY_GRIDTRANSITION ("DrawerAnimation"), so the two keys hold
     * separate values.
     */
    public static final String KEY_DRAWERANIMATION = "DrawerAnimation2";

    public static String KEY_PORTRAITCOL = "PortraitColumns";
    public static String KEY_LANDSCAPECOL = "LandscapeColumns";
    public static String KEY_CATLABELS = "ShowLabels";
    public static String KEY_ICONLABELS = "iconsLabel";
    public static String KEY_ICONSIZE2 = "iconSize";
    public static String KEY_MAXBUBBLESIZE = "maxBubbleSize";
    public static final String KEY_DRAWERORDER = "drawerOrder";
    public static String KEY_MENUBUTTON = "menuButton";
    public static boolean DEF_MENUBUTTON = true;
    public static String KEY_SUGGESTEDAPPS = "suggestedApps";
    public static String KEY_PADDINGPORT = "paddingport";
    public static String KEY_PADDINGLAND = "paddingland";

    public static String KEY_ACTIVATIONMODE = "activationMode";

    public static final String KEY_LANDSCAPE_BACKGROUND = "LandscapeBackground";
    public static final String KEY_PORTRAIT_BACKGROUND = "LockscreenBackground";
    public static String KEY_AVERAGECOLOR = "averageColor";
    public static String KEY_VIBRANT_LIGHT_COLOR = "vibrantColor";
    public static int DEF_VIBRANT_LIGHT_COLOR = 0xFF299EFF;
    /**
     * Read by isSecured with a default of false.
     */
    protected static String KEY_SECURITYSYSTEM = "securitySystem";
    public static String KEY_UNLOCKED_ONCE = "UnlockedOnce";
    public static String KEY_SECURITYSYSTEMPIN = "securitySystemPin";
    public static final String KEY_DRAWERTHEME = "DrawerTheme";
    public static String KEY_CLOCKSTYLE = "ClockStyle";
    public static String KEY_CLOCKFONTH = "ClockFontHours";
    public static String KEY_CLOCKFONTM = "ClockFontMinutes";
    public static String KEY_CLOCKFONTD = "ClockFontData";
    public static String KEY_CLOCKCOLOR = "ClockColor";
    public static String KEY_CLOCKSHADOW = "ClockShadow";
    public static String KEY_DATEBACKGROUND = "dateBackground";
    public static final String KEY_CLOCKFORMAT = "ClockFormat";
    public static String KEY_CLOCKVISIBILITY = "ClockVisibility";
    public static String KEY_GLOBALTHEME = "GlobalTheme";
    public static String KEY_BUBBLETHEME = "BubbleTheme";
    public static String KEY_BUBBLEPADDING = "BubblePadding";
    public static int DEF_BUBBLEPADDING = 24;
    public static String KEY_BUBBLEBITMAP = "BubbleBitmap";
    public static String KEY_BUBBLECOLOR = "BubbleColor";
    public static int DEF_BUBBLECOLOR = 0xFFFFFFFF;
    public static String KEY_NOTIFICATIONCOLOR = "notificationColor";
    public static int DEF_NOTIFICATIONCOLOR = 0xAAFF0000;
    public static String KEY_FLOWERLAYOUT = "FlowerDesign";
    /**
     * LAYOUT_FLOWER (0) and LAYOUT_LINES (1) are the values stored under KEY_FLOWERLAYOUT, and
     * DEF_FLOWERLAYOUT equals LAYOUT_FLOWER, so it is 0.
     */
    public static int LAYOUT_FLOWER = 0;
    public static int LAYOUT_LINES = 1;
    public static int DEF_FLOWERLAYOUT = LAYOUT_FLOWER;
    public static String KEY_FLOWERVISIBILITY = "FlowerVisibility2";
    public static String KEY_FLOWERBEHAVIOR = "FlowerBehavior";

    public static String KEY_ORIENTATIONMODE = "OrientationMode";
    public static String KEY_LEFTHANDED = "LeftHanded";
    public static String KEY_IMPROVEREADABILITY = "improveReadbility";
    public static String KEY_STATUSBARVISIBILITY = "StatusBarVisibilty";
    public static String KEY_WIDGETSUPPORT = "widgetSupport";
    public static String KEY_SCREENNUMBER = "ScreenNumber";
    public static String KEY_GRIDSIZE = "GridSize";

    public static String KEY_DEFAULTSCREEN = "key_default_screen";
    public static String KEY_SHOWINDICATOR = "showIndicator";
    /**
     * KEY_ALARM_SHOW and KEY_NEXT_ALARM both hold "next_alarm", and KEY_CALENDARS_SHOW and
     * KEY_SHOW_EVENTS both hold "show_calendar", so each pair reads and writes one entry.
     */
    public static final String KEY_ALARM_SHOW = "next_alarm";
    public static final String KEY_CALENDARS_SHOW = "show_calendar";

    public static String KEY_NEXT_ALARM = "next_alarm";
    public static String KEY_SHOW_EVENTS = "show_calendar";

    /**
     * h12 and h24 start at 1, so 0 is neither clock format.
     */
    public static final int h12 = 1;
    public static final int h24 = 2;
    /**
     * Four distinct codes from 0 to 3 for a visibility setting.
     */
    public static int ALWAYSVISIBLE = 0;
    public static int HIDDENONSTART = 1;
    public static int LASTSTATE = 2;
    public static int HIDDEN = 3;

    public static final int GINGER = 0;
    public static final int ICS = 1;
    public static final int JELLY = 2;
    public static final int COMIC = 3;

    public static final String KEY_STATUSBAR_VISIBILITY = "statusBarVisibility";
    public static final String KEY_DELAY_ON_START = "DelayOnStart";
    public static final String KEY_NOTIFICATIONS_WAKEUP = "notificationsWakeup";
    public static final String KEY_KNOCKOFF = "knockOff";
    public static final String ACTION_ENABLE_NOTIFICATIONS = "enableNotifications";
    public static final String KEY_HAPTIC_FEEDBACK = "hapticFeedback";

    public static String KEY_CLICKCLOCK = "ClickClock";
    public static String KEY_CLICKDATA = "ClickData";

    public static String KEY_INTENTCLOCK = "IntentClock";
    public static String KEY_INTENTDATA = "IntentData";

    public static final String KEY_SECURITY_FEEDBACK = "securityFeedback";
    public static final String KEY_SECURITY_DELAY = "securitySystemDelay";
    public static String KEY_LOCKSCREENINTENT = "LockscreenIntent";

    public static String ACTION_GTHEME = "fenrelia.smartlauncher.THEMES";
    public static String ACTION_BUBBLES = "fenrelia.smartlauncher.BUBBLES";
    public static String ACTION_ICONS = "fenrelia.smartlauncher.ICONS";
    public static String ACTION_CLOCKS = "fenrelia.smartlauncher.CLOCKS";

    public static final String KEY_HOTWORDSDETECTION = "hotwordsDetection";
    public static final String KEY_MUSICWIDGET = "musicWidget";
    /**
     * Same stored name as KEY_HOTWORDSDETECTION.
     */
    public static final String KEY_HOTWORDS_DETECTION = "hotwordsDetection";
    public static final String KEY_DISABLE_WIZARD = "disableNoBacked";
    public static final String KEY_STANDALONE_ENABLED = "key_standalone_enabled";
    public static final boolean DEFAULT_STANDALONE_ENABLED = true;
    public static final String KEY_STANDALONE_NOTIFICATION_PERSISTENT = "key_standalone_notification_persistent";
    public static final boolean DEFAULT_STANDALONE_NOTIFICATION_PERSISTENT = false;

    public static final String KEY_NOTIFICATIONS_SETTING = "NotificationSettings";
    public static final String KEY_CALENDARS_SELECTED = "pref_calendar_selected";
    /**
     * Same stored name as KEY_CALENDARS_SELECTED.
     */
    public static final String KEY_CALENDAR_SELECTION = "pref_calendar_selected";
    public static final String KEY_DEVELOPEROPTIONS = "developerOptions";

    public static int[] colors = { 0x44ffffff, 0xff92a739, 0xff1b69c7,
            0xffd0861d, 0xffb71dd0, 0xff1d70d0, 0xff000000 };

    /**
     * Goes through getBoolean, so if a non-boolean value is stored under this key, the entry is
     * removed and false is returned.
     */
    public static boolean isSecured(Context c) {
        return getBoolean(c, KEY_SECURITYSYSTEM, false);
    }

    /**
     * Returns the same file that every other accessor here opens: the package name as file name,
     * in MODE_PRIVATE.
     */
    public static SharedPreferences getSharedPreferences(Context c) {
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields the string "true", not null. getInt(Context, String) relies on this:
     * parsing "true" fails, and the caller gets -1.
     */
    public static String get(Context c, String KEY) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getString(KEY, "true");

    }

    public static long getLong(Context c, String KEY, long defaultValue) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getLong(KEY, defaultValue);
    }

    /**
     * apply() applies the value in memory at once, and the disk write happens in the background.
     */
    public static void setLong(Context c, String KEY, long value) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putLong(KEY, value);
        edt.apply();
    }

    public static String get(Context c, String KEY, String defaultvalue) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getString(KEY, defaultvalue);
    }

    /**
     * SharedPreferences.getInt throws ClassCastException when the entry was stored as a different
     * type, for example as a string.
     */
    public static int get(Context c, String KEY, int defaultvalue) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        return prefs.getInt(KEY, defaultvalue);
    }

    public static void remove(Context c, String key) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.apply();
    }

    /**
     * Starts from the default so that every path returns a value, including the recovery path.
     */
    public static boolean getBoolean(Context c, String KEY, boolean d) {
        boolean out = d;
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        try {
            // Throws ClassCastException when the key was saved with another type, for example as a
            // string.
            out = prefs.getBoolean(KEY, d);
        } catch (Exception e) {
            // Ops, a problem! The type of the saved parameter is different than
            // the type expected! Let's remove it definitively
            if (prefs != null) {
                // Removing the mismatched entry lets later reads of this key succeed without
                // throwing.
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove(KEY);
                ed.apply(); // remove parameter
                // apply() has already dropped the key from the in-memory map, so this second read
                // returns d.
                out = prefs.getBoolean(KEY, d); // load default parameter
            }
        }
        return out;
    }

    public static void set(Context c, String KEY, String value) {
        SharedPreferences prefs = c.getSharedPreferences(
                c.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putString(KEY, value);
        edt.apply();
    }

    /**
     * The image itself goes to a file through tool.writeBitmapToFile, using KEY as its name. The
     * preference entry under the same key only gets a random marker string, so its value differs
     * from the previous one on every call and the entry counts as changed. Reading the key back
     * with get returns that marker, not the bitmap.
     */
    public static void set(Context c, String KEY, Bitmap value) {
        tool.writeBitmapToFile(c, KEY, value);
        set(c, KEY, "changed" + Math.random());
    }

    /**
     * The Boolean is unboxed by putBoolean, so a null value throws NullPointerException.
     */
    public static void set(Context c, String KEY, Boolean value) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putBoolean(KEY, value);
        edt.apply();
    }

    /**
     * Reads the entry as a string and parses it. For example, "12" gives 12, a missing key gives
     * "true" and therefore -1, and an entry stored as a non-string throws inside get and also
     * gives -1.
     */
    public static int getInt(Context c, String KEY) {
        int out;
        try {
            out = Integer.parseInt(get(c, KEY));
        } catch (Exception e) {
            out = -1;
        }
        return out;
    }

    /**
     * Tries the string form first, using the default turned into text. For example, a missing key
     * with defvalue 4 reads "4" and returns 4. If the entry was stored as an int, getString
     * throws, and the catch reads it with getInt, so both storage forms are accepted.
     */
    public static int getInt(Context c, String KEY, int defvalue) {
        int out = -1;
        try {
            out = Integer.parseInt(get(c, KEY, "" + defvalue));
        } catch (Exception e) {
            SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                    Context.MODE_PRIVATE);
            out = prefs.getInt(KEY, defvalue);

        }
        return out;
    }

    public static void setInt(Context c, String KEY, int value) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putInt(KEY, value);
        edt.apply();
    }

    /**
     * Stored name of the drawer background mode. It is package-private and used only by the two
     * accessors below.
     */
    final static String DrawerBackground = "BackgroundDrawer";

    public static void setBackgroundDrawer(Context c, int mode) {
        SharedPreferences prefs = c.getSharedPreferences(c.getPackageName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = prefs.edit();
        edt.putInt(DrawerBackground, mode);
        edt.apply();
    }

    /**
     * Returns 2 when no mode has been saved.
     */
    public static int getBackgroundDrawer(Context c) {
        return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE)
                .getInt(DrawerBackground, 2);
    }

    /**
     * Applies the saved orientation mode to the activity: 0 or unset gives USER, 1 gives PORTRAIT
     * and 2 gives LANDSCAPE. Any other value leaves the activity's requested orientation
     * unchanged. The mode is read through getInt(Context, String, int), so it may be stored either
     * as an int or as a numeric string.
     */
    public static void setOrientation(Activity c) {
        int mode = getInt(c, KEY_ORIENTATIONMODE, 0);
        switch (mode) {
        case 0:
            c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            break;

        case 1:
            c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;

        case 2:
            c.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        }
    }

    /**
     * Returns array[selector], or defvalue when the array is null or the index is out of range.
     * For example, with a 3-element array, selector 5 returns defvalue. Both failures throw inside
     * the try and are swallowed.
     */
    public static int getFromArray(int[] array, int selector, int defvalue) {
        int out = defvalue;
        try {
            out = array[selector];
        } catch (Exception e) {

        }
        return out;
    }

    public static String getFromArray(String[] array, int selector,
            String defvalue) {
        String out = defvalue;
        try {
            out = array[selector];
        } catch (Exception e) {

        }
        return out;
    }

    /**
     * Looks up a string-array resource by name in the given package's resources. getIdentifier
     * returns 0 when no such resource exists, and getStringArray(0) then throws, which is caught,
     * so callers get null instead of an exception and must check for it.
     */
    public static String[] getExternalStringArray(Resources res, String key,
            String packagename) {
        String[] out = null;

        int resourceId = 0;
        try {
            resourceId = res.getIdentifier(key, "array", packagename);
        } catch (Exception e) {
        }
        try {
            out = res.getStringArray(resourceId);
        } catch (Exception e) {
        }
        return out;
    }

    /**
     * Same lookup as getExternalStringArray but for integer arrays. It also returns null when the
     * name does not resolve or the resource cannot be read as an int array.
     */
    public static int[] getExternalIntArray(Resources res, String key,
            String packagename) {
        int[] out = null;

        int resourceId = 0;
        try {
            resourceId = res.getIdentifier(key, "array", packagename);
        } catch (Exception e) {
        }
        try {
            out = res.getIntArray(resourceId);
        } catch (Exception e) {
        }
        return out;
    }
}
