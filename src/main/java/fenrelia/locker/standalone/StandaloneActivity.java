/*
 * Forwards to the lock screen preferences. onCreate resolves an activity in this package that
 * declares ACTION_LAUNCH_LOCKSCREEN_PREFERENCES, starts it with the fromSmartLocker and standalone
 * extras set to true, and then finishes. onResume repeats the same steps. The menu and key
 * overrides keep the default behaviour, except that onCreateOptionsMenu returns true without
 * adding items.
 */
package fenrelia.locker.standalone;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import fenrelia.logger.Log;

/**
 * Apre l'activity delle preferenze del blocco schermo e si chiude
 */
public class StandaloneActivity extends Activity {
    public final static String ACTION_LAUNCH_LOCKSCREEN_PREFERENCES = "fenrelia.smartlauncher.lockscreenpreferences";
    private static final String TAG = "StandaloneActivity";
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPreferenceActivity();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPreferenceActivity();
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        return super.onKeyUp(keycode, e);
    }

    /**
     * Takes the first activity that the package-restricted query returns and rebuilds an explicit
     * intent from its class name. This requires at least one activity in this package to declare
     * the action.
     */
    private void startPreferenceActivity() {

        Intent iQuery = new Intent(ACTION_LAUNCH_LOCKSCREEN_PREFERENCES);
        iQuery.setPackage(getPackageName());

        PackageManager packageManager = getPackageManager();

        try {
            ResolveInfo ri = packageManager.queryIntentActivities(iQuery, 0).get(0);

            // Loading the class by name lets the intent target it directly; a name that cannot be
            // loaded ends in the catch below, which logs the error and shows a short toast.
            Class<?> cls = Class.forName(ri.activityInfo.name);
            Intent i = new Intent(this, cls);
            i.putExtra("fromSmartLocker", true);
            i.putExtra("standalone", true);

            startActivity(i);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unable to start preference activity ", e);
            Toast.makeText(getBaseContext(), "Unable to start preference activity ", Toast.LENGTH_SHORT).show();
        }
    }
}
