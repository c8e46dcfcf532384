package fenrelia.smartlauncher.notifier;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Opens the system accessibility settings whichever button is pressed. The dialog and which are
 * ignored.
 */
final class AccessibilitySettingsClickListener implements DialogInterface.OnClickListener {

    final Context context;

    AccessibilitySettingsClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        context.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }
}
