package fenrelia.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import fenrelia.Device;
import fenrelia.locker.jOS.preferences.STUPreferences;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.standalone.LockscreenHostFakeService;
import fenrelia.locker.standalone.LockscreenHostService;
import fenrelia.locker.standalone.StandaloneActivity;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Before
    public void homeLauncherThatIsNoHost() {
        Device.prepare();
    }

    @Test
    public void startSetsUpTheStandaloneLockScreenAndOpensTheSettings() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();

        // After its setup the wizard disables its own component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, WizardActivity.class)));
        // The stored lock screen URI must parse back into an intent for the jOS LaunchActivity.
        Intent lockScreen = Intent.parseUri(new CryptoPreferences(app).getLockScreenUri(), 0);
        assertEquals("fenrelia.locker.jOS.LaunchActivity", lockScreen.getComponent().getClassName());

        // The wizard starts the fake host service first; the next service only starts once that
        // one is created.
        assertEquals(LockscreenHostFakeService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        Robolectric.buildService(LockscreenHostFakeService.class).create();
        // The first service the fake host starts is skipped unchecked; the one after it must be
        // the real LockscreenHostService.
        shadowApp.getNextStartedService();
        assertEquals(LockscreenHostService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // The wizard opens StandaloneActivity, which must in turn open STUPreferences with
        // standalone set to true.
        Intent standalone = shadowOf(wizard).getNextStartedActivity();
        assertEquals(StandaloneActivity.class.getName(), standalone.getComponent().getClassName());
        StandaloneActivity opened = Robolectric.buildActivity(StandaloneActivity.class, standalone).create().get();
        Intent settings = shadowOf(opened).getNextStartedActivity();
        assertEquals(STUPreferences.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("standalone", false));
    }

    @Test
    public void afterTheStartTheLauncherOpensTheSettings() {
        Robolectric.buildActivity(WizardActivity.class).setup();

        // With the wizard disabled, the package's launch intent must resolve to
        // StandaloneActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StandaloneActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void bootStartsTheHostServiceAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The broadcast is delivered on the main looper, so the receiver has only run once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LockscreenHostFakeService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
