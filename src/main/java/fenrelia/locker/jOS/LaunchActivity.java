/*
 * Subclass of the shared launcher that supplies its own class reference and starts SlideToUnlock
 * as a background service, while back handling stays as the parent defines it.
 */
package fenrelia.locker.jOS;

import android.content.Intent;

public class LaunchActivity extends fenrelia.locker.LaunchActivity {

    @Override
    protected void startService() {
        // start background service
        Intent serviceIntent = new Intent(this, SlideToUnlock.class);
        startService(serviceIntent);
    }

    @Override
    protected void setClass() {selfClass = LaunchActivity.class;}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
