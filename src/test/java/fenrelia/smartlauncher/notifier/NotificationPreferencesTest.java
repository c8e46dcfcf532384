package fenrelia.smartlauncher.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.preference.CheckBoxPreference;
import android.provider.Settings;

import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.preferences.BlacklistActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationPreferencesTest {

    @Test
    public void optionsAreStoredWhereTheNotifierReadsThem() {
        // With this package's listener enabled, creating the activity starts
        // ContentResolversMonitor and shows ExtraNotification checked.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                RuntimeEnvironment.getApplication().getPackageName() + "/fenrelia.smartlauncher.notifier.NotificationListener");
        NotificationPreferences a = Robolectric.buildActivity(NotificationPreferences.class).setup().get();
        assertEquals(ContentResolversMonitor.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
        assertTrue(((CheckBoxPreference) a.findPreference("ExtraNotification")).isChecked());

        a.findPreference("CallSMSNotification").performClick(a.getPreferenceScreen());
        // Reading with a default of true proves that the click stored false under
        // pref.KEY_CALLSMS.
        assertFalse(pref.getBoolean(a, pref.KEY_CALLSMS, true));

        a.findPreference("ExtraNotification").performClick(a.getPreferenceScreen());
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findPreference("blackList").performClick(a.getPreferenceScreen());
        assertEquals(BlacklistActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceAndLauncherChecksReadTheDevice() {
        NotificationPreferences a = Robolectric.buildActivity(NotificationPreferences.class).setup().get();
        Settings.Secure.putInt(a.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.reader/.ReaderService");
        // Accessibility is on, but only another package's service is listed, so this app's service
        // does not count as enabled.
        assertFalse(a.isAccessibilityEnabled());

        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "fenrelia.flowerpro";
        launcher.versionCode = 72;
        shadowOf(a.getPackageManager()).installPackage(launcher);
        // fenrelia.flowerpro at version 72 counts as installed for isSmartLauncherInstalled.
        assertTrue(a.isSmartLauncherInstalled());
    }
}
