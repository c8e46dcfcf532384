/*
 * First-run activity that decides how the lock screen is hosted. If the default home app is one of
 * the HOSTS packages, it opens a chooser asking that launcher to set this lock screen; otherwise
 * it switches to standalone mode. Both paths disable this activity's component so it does not
 * launch again. The standalone path always does so, and the launcher path does it once, guarded by
 * the disableNoBacked preference.
 */
package fenrelia.locker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Toast;

import fenrelia.library.tool;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.Pref;
import fenrelia.locker.standalone.LockscreenHostFakeService;
import fenrelia.locker.standalone.StandaloneActivity;
import fenrelia.logger.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class WizardActivity extends Activity {
    final static boolean AUTOMATICALLY_SET_ON_STANDALONE = true;
    public static final String ACTION_SET_SL_LOCK_SCREEN = "fenrelia.smartlauncher.setSLOCKER";
    public static final String PACKAGE_FLOWERPRO = "fenrelia.flowerpro";
    public static final String PACKAGE_FLOWERFREE = "fenrelia.flowerfree";
    static final int REQ_CODE_SETLOCKSCREEN = 9001;
    private static final String TAG = "WizardActivity";
    /**
     * Launcher packages treated as lock screen hosts; isSLCurrentLauncher compares the current
     * home package with each.
     */
    static ArrayList<String> HOSTS = new ArrayList<>(Arrays.asList(PACKAGE_FLOWERPRO, PACKAGE_FLOWERFREE));

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final PackageManager pm = getPackageManager();

        // finish() only schedules the close, so the code after it still runs in this onCreate.
        if (isSLCurrentLauncher(this)) {
            startSlLockscreenSelector();
            this.finish();

            final boolean disableNoBackedActivity = Pref.getBoolean(this, "disableNoBacked", true);
            if (disableNoBackedActivity) {
                // removing this activity
                pm.setComponentEnabledSetting(new ComponentName(getPackageName(), WizardActivity.class.getName()),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                Pref.set(this, "disableNoBacked", false);
            }

        } else if (AUTOMATICALLY_SET_ON_STANDALONE) {
            useStandalone();
        }
    }

    /**
     * Disables this activity and starts the host service. It then saves this package's lock screen
     * launch intent as a URI in CryptoPreferences, committing before destroy, and opens the
     * standalone activity. A missing StandaloneActivity is only logged.
     */
    private void useStandalone() {
        final PackageManager pm = getPackageManager();
        // removing this activity
        pm.setComponentEnabledSetting(new ComponentName(getPackageName(), WizardActivity.class.getName()),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        Pref.set(this, "disableNoBacked", false);

        // Starts LockScreenHostFakeService
        startService(new Intent(this, LockscreenHostFakeService.class));

        // Stores the lockscreen launch intent
        CryptoPreferences cryptoPreferences = new CryptoPreferences(getBaseContext());
        final String launchActivityName = LockScreenBase.findLaunchActivity(getBaseContext());
        final Intent i = tool.makeLockscreenIntent( getPackageName(),launchActivityName);
        cryptoPreferences.setLockScreenUri(i.toUri(0));
        cryptoPreferences.commit();
        cryptoPreferences.destroy();


        startService(new Intent(this, LockscreenHostFakeService.class));

        // Opens Standalone activity
        try {
            startActivity(new Intent(this, StandaloneActivity.class));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "StandaloneActivity not found ", e.fillInStackTrace());
        }
    }

    /**
     * Sends ACTION_SET_SL_LOCK_SCREEN through a chooser, with this package and its launch activity
     * name as extras. If nothing can start it, a toast is shown.
     */
    private void startSlLockscreenSelector() {
        try {
            final String activityName = LockScreenBase.findLaunchActivity(getBaseContext());
            final Intent i = new Intent(ACTION_SET_SL_LOCK_SCREEN);
            i.putExtra("package", getPackageName());
            i.putExtra("activityname", activityName);
            startActivity(Intent.createChooser(i, "Set Lockscreen with..."));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "Play Store not available");
            Toast.makeText(getBaseContext(), "Play Store not available.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * True only on an exact package-name match with an entry in HOSTS.
     */
    public static boolean isSLCurrentLauncher(Context context) {
        final String currentLauncher = getCurrentLauncher(context);

        for (String host : HOSTS) {
            if (currentLauncher.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the home intent to its default handler's package. With no default home app set,
     * Android resolves to its chooser, so the result is not a launcher package and the HOSTS check
     * fails.
     */
    public static String getCurrentLauncher(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfo.activityInfo.packageName;
    }
}
