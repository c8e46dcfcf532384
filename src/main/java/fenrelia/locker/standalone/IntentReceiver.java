/*
 * Starts LockscreenHostFakeService after device boot or after this app's own package is replaced,
 * unless WizardActivity reports the app as the current launcher; any other action is ignored.
 */
package fenrelia.locker.standalone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import fenrelia.locker.WizardActivity;

public class IntentReceiver extends BroadcastReceiver {

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        switch (intent.getAction()) {
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                if (!WizardActivity.isSLCurrentLauncher(context)) {
                    context.startService(new Intent(context, LockscreenHostFakeService.class));
                }
                break;
        }
    }
}
