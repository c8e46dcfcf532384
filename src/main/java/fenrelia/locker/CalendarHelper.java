package fenrelia.locker;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.CalendarContract;

import fenrelia.locker.preferences.Pref;
import fenrelia.logger.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the device calendars and the ones the user selected.
 * The selection is a set of calendar ids stored under {@link Pref#KEY_CALENDARS_SELECTED};
 * while nothing is stored, the calendars marked visible count as selected.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CalendarHelper {
    private static final String TAG = "CalendarHelper";

    private static final String[] PROJECTION = new String[]{
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.VISIBLE
    };

    /**
     * A calendar of the device.
     */
    public static class CalendarInfo {
        public final long id;
        public final String name;
        public final boolean visible;

        public CalendarInfo(long id, String name, boolean visible) {
            this.id = id;
            this.name = name;
            this.visible = visible;
        }
    }

    private final Context mContext;

    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * @return the calendars synced to the device, empty when they can't be read
     */
    public static List<CalendarInfo> getAllCalendars(Context context) {
        List<CalendarInfo> calendars = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI,
                    PROJECTION,
                    CalendarContract.Calendars.SYNC_EVENTS + "=?",
                    new String[]{"1"},
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    calendars.add(new CalendarInfo(cursor.getLong(0), cursor.getString(1), cursor.getInt(2) == 1));
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "Calendar permission not granted", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return calendars;
    }

    /**
     * @return the calendars of {@link #getAllCalendars(Context)} that the user selected
     */
    public List<CalendarInfo> getSelectedCalendars() {
        List<CalendarInfo> all = getAllCalendars(mContext);
        Set<String> selectedIds = Pref.getSharedPreferences(mContext).getStringSet(Pref.KEY_CALENDARS_SELECTED, null);
        List<CalendarInfo> selected = new ArrayList<>();
        for (CalendarInfo calendar : all) {
            if (selectedIds == null ? calendar.visible : selectedIds.contains(String.valueOf(calendar.id))) {
                selected.add(calendar);
            }
        }
        return selected;
    }

    /**
     * Stores the selected calendar ids.
     */
    public void setSelectedCalendars(Set<String> calendarIds) {
        Pref.getSharedPreferences(mContext).edit().putStringSet(Pref.KEY_CALENDARS_SELECTED, new HashSet<>(calendarIds)).apply();
    }
}
