/*
 * Shows the welcome layout with the ads disclaimer view hidden; onClick hands the
 * CryptoPreferences created in onCreate to LockPreferences.handleStandalone with the flag set to
 * true, then closes the activity. The preferences object lives until onDestroy, which releases it.
 */
package fenrelia.locker.splashscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import fenrelia.locker.R;
import fenrelia.locker.preferences.CryptoPreferences;
import fenrelia.locker.preferences.LockPreferences;

/**
 * La schermata di benvenuto dell'app
 */
public class SplashScreenActivity extends Activity {
    CryptoPreferences cryptoPreferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        cryptoPreferences = new CryptoPreferences(getBaseContext());
        findViewById(R.id.adsDisclamer).setVisibility(View.GONE);
    }

    public void onClick(View v) {
        LockPreferences.handleStandalone(this, cryptoPreferences, true);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, matching the instance created in onCreate.
        cryptoPreferences.destroy();
        super.onDestroy();
    }
}
