package fenrelia.locker.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

import fenrelia.library.tool;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.standalone.LockscreenHostFakeService;
import fenrelia.locker.standalone.LockscreenHostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    /** Sets the device's home launcher, clicks the splash button, checks what every click stores. */
    private static SplashScreenActivity clickWithHome(String homePackage) {
        // Both cases run with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName home = new ComponentName(homePackage, homePackage + ".Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering this activity for MAIN with HOME and DEFAULT makes its package the one a
        // home intent resolves to, which is what the click depends on.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);

        SplashScreenActivity a = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        a.onClick(new View(a));
        assertTrue(a.isFinishing());
        assertTrue(Pref.getBoolean(a, "key_standalone_enabled", false));
        // The stored URI must be the toUri(0) form of the lock screen intent for this package's
        // LaunchActivity.
        assertEquals(tool.makeLockscreenIntent(a.getPackageName(), "fenrelia.locker.jOS.LaunchActivity").toUri(0),
                new CryptoPreferences(a).getLockScreenUri());
        return a;
    }

    @Test
    public void buttonEnablesTheStandaloneLockScreen() {
        SplashScreenActivity a = clickWithHome("com.android.launcher");
        ShadowApplication app = shadowOf(a.getApplication());
        // Started services come back in start order, so the fake service must start before the
        // host service.
        assertEquals(LockscreenHostFakeService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(LockscreenHostService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void underSmartLauncherNoHostServiceStarts() {
        // With this package as home, the click still stores the flag and the URI but starts no
        // service.
        SplashScreenActivity a = clickWithHome("fenrelia.flowerfree");
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }
}
