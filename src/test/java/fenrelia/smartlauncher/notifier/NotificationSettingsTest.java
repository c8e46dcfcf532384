package fenrelia.smartlauncher.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.library.R;
import fenrelia.smartlauncher.preferences.BlacklistActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Before
    public void installApps() {
        // These are two apps with fixed labels. nonLocalizedLabel gives the label without
        // resources, so rows can be found by name.
        for (String name : new String[]{"Alpha", "Beta"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = "com.example." + name.toLowerCase();
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = p.packageName;
            p.applicationInfo.nonLocalizedLabel = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
    }

    /** Starts the blacklist, waits for its background load and lays the list out. */
    private static ListView open(Intent intent) throws InterruptedException {
        return loaded(Robolectric.buildActivity(BlacklistActivity.class, intent).setup().get());
    }

    private static ListView loaded(Activity b) throws InterruptedException {
        View progress = b.findViewById(R.id.progressBar);
        // This polls up to 1000 times, 5 ms apart (about 5 s), running posted main-thread work so
        // the background load can deliver its result. If the bar never hides, the loop just ends
        // and later asserts fail.
        for (int i = 0; i < 1000 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = (ListView) b.findViewById(R.id.appListView);
        // A ListView creates its child rows only when laid out, so a tall fixed size is given
        // here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The row (after the header) showing the label, or null. */
    private static View row(ListView list, String label) {
        // Child 0 is the header, so rows start at 1.
        for (int i = 1; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i).findViewById(R.id.appName)).getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    private static CompoundButton switchOf(View row) {
        return (CompoundButton) row.findViewById(R.id.switch1);
    }

    @Test
    public void switchingAnAppOffBlacklistsIt() throws Exception {
        Activity settings = Robolectric.buildActivity(NotificationSettings.class).setup().get();
        // NotificationSettings only forwards: it finishes, and the intent it started opens the
        // blacklist.
        assertTrue(settings.isFinishing());
        ListView list = open(shadowOf(settings).getNextStartedActivity());

        CompoundButton beta = switchOf(row(list, "Beta"));
        // An app not in the blacklist shows switched on. Switching it off adds only that package.
        assertTrue(beta.isChecked());
        beta.performClick();
        assertTrue(new pref.Blacklist(settings).contains("com.example.beta"));
        assertFalse(new pref.Blacklist(settings).contains("com.example.alpha"));
    }

    @Test
    public void blacklistedAppsComeFirstSwitchedOffAndRowClickTogglesThem() throws Exception {
        new pref.Blacklist(RuntimeEnvironment.getApplication()).add("com.example.beta");
        ListView list = open(new Intent(RuntimeEnvironment.getApplication(), BlacklistActivity.class));

        View beta = row(list, "Beta");
        assertFalse(switchOf(beta).isChecked());
        // Blacklisted apps sort first, right after the header.
        assertEquals(1, list.indexOfChild(beta));
        // A click on the row itself toggles the app, taking it off the blacklist.
        shadowOf(list).performItemClick(1);
        assertFalse(new pref.Blacklist(RuntimeEnvironment.getApplication()).contains("com.example.beta"));
    }

    @Test
    public void aLoadStoppedBeforeItRanStartsAgainOnReturn() throws Exception {
        // An executor that drops tasks keeps the load from running before the activity stops.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<BlacklistActivity> c = Robolectric.buildActivity(BlacklistActivity.class).setup();
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        // With the default executor back, restarting must start a fresh load that finds Beta.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue(row(loaded(c.restart().resume().get()), "Beta") != null);
    }
}
