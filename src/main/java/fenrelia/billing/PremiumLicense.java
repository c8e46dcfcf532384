package fenrelia.billing;

import android.content.Context;

import fenrelia.locker.preferences.Pref;

/**
 * The "ads removed" state of this app, set by the in-app purchase flow (a purchase made or
 * restored) and read wherever ads are shown or offered.
 */
public class PremiumLicense {
    /**
     * Preference key. Renaming it forgets every purchase already stored on devices.
     */
    private static final String KEY_ADS_REMOVED = "adsRemoved";

    /**
     * @return true when the user bought the ads removal
     */
    public static boolean getLicenseStatus(Context context) {
        // Defaults to false, so ads show until a purchase is recorded.
        return Pref.getBoolean(context, KEY_ADS_REMOVED, false);
    }

    public static void setStatus(Context context, boolean status) {
        Pref.set(context, KEY_ADS_REMOVED, status);
    }
}
