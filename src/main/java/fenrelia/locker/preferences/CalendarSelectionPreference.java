package fenrelia.locker.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;

import fenrelia.library.tool;
import fenrelia.locker.CalendarHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lets the user pick, among the device calendars, the ones whose events are shown.
 * The selection is stored through {@link CalendarHelper}, which reads it back.
 */
public class CalendarSelectionPreference extends Preference {

    public CalendarSelectionPreference(Context context, String key, String title) {
        super(context);
        setKey(key);
        setTitle(title);
        setPersistent(false);
    }

    @Override
    protected void onClick() {
        final CalendarHelper helper = new CalendarHelper(getContext());
        final List<CalendarHelper.CalendarInfo> calendars = CalendarHelper.getAllCalendars(getContext());
        final List<CalendarHelper.CalendarInfo> selected = helper.getSelectedCalendars();

        String[] names = new String[calendars.size()];
        final boolean[] checked = new boolean[calendars.size()];
        for (int i = 0; i < calendars.size(); i++) {
            names[i] = calendars.get(i).name;
            for (CalendarHelper.CalendarInfo calendar : selected) {
                if (calendar.id == calendars.get(i).id) {
                    checked[i] = true;
                }
            }
        }

        AlertDialog.Builder builder = tool.createBuilder(getContext());
        builder.setTitle(getTitle());
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Set<String> ids = new HashSet<>();
                for (int i = 0; i < calendars.size(); i++) {
                    if (checked[i]) {
                        ids.add(String.valueOf(calendars.get(i).id));
                    }
                }
                helper.setSelectedCalendars(ids);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }
}
