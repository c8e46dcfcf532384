package fenrelia.locker.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.android.billingclient.api.BillingClient;

import fenrelia.billing.PremiumLicense;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockPreferencesTest {
    private static final String SKU = "fenrelia.inapp.removeads";

    /** Starts the settings as StandaloneActivity does. */
    private static LockPreferences start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(LockPreferences.class, new Intent().putExtra("standalone", true)).setup().get();
    }

    private static void clickRemoveAds(LockPreferences a) {
        a.findPreference("removeAds").performClick(a.getPreferenceScreen());
    }

    @After
    public void forgetPurchases() {
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void unpaidKeepsAdsAndARecordedPurchaseIsRestoredOnNextStart() {
        LockPreferences a = start();
        clickRemoveAds(a);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error " + BillingClient.BillingResponse.BILLING_UNAVAILABLE));
        assertFalse(PremiumLicense.getLicenseStatus(a));
        assertNotNull(a.findPreference("removeAds"));

        BillingClient.recordPurchaseForTest(SKU);
        a = start();
        assertTrue(PremiumLicense.getLicenseStatus(a));
        assertNull(a.findPreference("removeAds"));
        assertNull(a.findPreference("consume"));
    }

    @Test
    public void ownedItemIsRestoredOnClickAndTheLicenceFollowsTheStore() {
        LockPreferences a = start();
        BillingClient.recordPurchaseForTest(SKU);
        clickRemoveAds(a);
        assertTrue(PremiumLicense.getLicenseStatus(a));

        BillingClient.clearPurchasesForTest();
        a = start();
        assertFalse(PremiumLicense.getLicenseStatus(a));
        assertNull(a.findPreference("removeAds"));
        assertNotNull(start().findPreference("removeAds"));
    }
}
