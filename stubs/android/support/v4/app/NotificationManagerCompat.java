// Stand-in for NotificationManagerCompat of the Android Support Library (support-v4, later releases):
// only getEnabledListenerPackages(Context). The support-v4 r7 jar on the class path predates it
// and holds no class of this name.
package android.support.v4.app;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import java.util.HashSet;
import java.util.Set;

public class NotificationManagerCompat {
    private static final String SETTING_ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    private NotificationManagerCompat() {
    }

    /**
     * Returns the packages of the notification listeners the user has enabled, read from the
     * secure setting "enabled_notification_listeners" (flattened ComponentNames joined by ':').
     */
    public static Set<String> getEnabledListenerPackages(Context context) {
        String enabledListeners = Settings.Secure.getString(context.getContentResolver(),
                SETTING_ENABLED_NOTIFICATION_LISTENERS);
        Set<String> packageNames = new HashSet<>();
        if (enabledListeners != null) {
            for (String flattened : enabledListeners.split(":")) {
                ComponentName componentName = ComponentName.unflattenFromString(flattened);
                if (componentName != null) {
                    packageNames.add(componentName.getPackageName());
                }
            }
        }
        return packageNames;
    }
}
