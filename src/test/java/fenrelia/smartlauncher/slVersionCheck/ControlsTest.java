package fenrelia.smartlauncher.slVersionCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void notGenuineWithoutAKeyAndAnOldHostAsksForAnUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        // With no key stored, the app is not genuine.
        assertFalse(Controls.isGenuine(app));

        // Having no host installed counts as up to date. Only a host below MIN_HOST_VERSION fails
        // the check, and that posts one notification.
        assertTrue(Controls.isUpdated(app));
        PackageInfo host = new PackageInfo();
        host.packageName = "fenrelia.flowerpro";
        host.versionCode = Controls.MIN_HOST_VERSION - 1;
        shadowOf(app.getPackageManager()).installPackage(host);
        assertFalse(Controls.isUpdated(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
