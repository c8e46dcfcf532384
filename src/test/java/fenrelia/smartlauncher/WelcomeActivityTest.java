package fenrelia.smartlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fenrelia.smartlauncher.notifier.NotificationPreferences;
import fenrelia.smartlauncher.notifier.library.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void asksForTheHostThenOpensNotificationSettingsAndHidesItself() {
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        // no host launcher: the popup that leads to the store
        activity.findViewById(R.id.getSL).performClick();
        // With no host installed, the click only shows a dialog that points to the store.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.downloadSLFree),
                ((TextView) popup.findViewById(android.R.id.message)).getText().toString());

        PackageInfo host = new PackageInfo();
        host.packageName = "fenrelia.flowerfree";
        // Installing fenrelia.flowerfree makes the host present, so the next click moves on.
        shadowOf(activity.getPackageManager()).installPackage(host);
        ((CheckBox) activity.findViewById(R.id.removeAfterApply)).setChecked(true);
        activity.findViewById(R.id.getSL).performClick();

        assertEquals(NotificationPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With removeAfterApply checked, the activity disables its own component, which hides it
        // from the launcher, and then finishes.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(activity, WelcomeActivity.class)));
        assertTrue(activity.isFinishing());
    }
}
