package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.android.billingclient.api.BillingClient;

import fenrelia.Device;
import fenrelia.billing.PremiumLicense;
import fenrelia.locker.LockscreenContext;
import fenrelia.locker.WizardActivity;
import fenrelia.locker.R;
import fenrelia.locker.standalone.LockscreenHostService;

@RunWith(RobolectricTestRunner.class)
public class LockPreferencesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LockPreferences prefs;

    private static final String SKU = "fenrelia.inapp.removeads";

    @Before
    public void openFromTheStandaloneScreen() {
        Device.prepare();
        PackageInfo extra = new PackageInfo();
        // Installs a package under the name in LockPreferences.PLUGIN_EXTRA, so the package
        // manager reports it present.
        extra.packageName = LockPreferences.PLUGIN_EXTRA;
        shadowOf(app.getPackageManager()).installPackage(extra);
        // the app was started: the lock screen is set up, as the settings find it on a device
        Robolectric.buildActivity(WizardActivity.class).setup();
        prefs = start();
    }

    /** Starts the settings as StandaloneActivity does. */
    private LockPreferences start() {
        return Robolectric.buildActivity(LockPreferences.class,
                new Intent(app, LockPreferences.class).putExtra("standalone", true)).setup().get();
    }

    @After
    public void forgetPurchases() {
        // Purchases recorded in one test would otherwise set the licence in the next.
        BillingClient.clearPurchasesForTest();
    }

    /** Clicks the preference as its list row would. */
    private Preference click(String key) {
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        // Rows are found by key in the root adapter. Their positions shift with categories and
        // with rows the screen leaves out.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                screen.onItemClick(prefs.getListView(), null, i, 0);
                // Idling runs what the click posted, such as a dialog being shown.
                shadowOf(Looper.getMainLooper()).idle();
                return (Preference) adapter.getItem(i);
            }
        }
        throw new AssertionError(key + " not shown");
    }

    private void choose(String key, int item) {
        click(key);
        // The item index is its position in the list dialog, not the value stored.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choicesStoreWhatTheLockScreenReads() {
        choose("ClockFormat", 2);
        choose("statusBarVisibility", 1);
        choose("screenOrientation", 2);
        choose("DelayOnStart", 3);

        assertEquals(2, Pref.getInt(app, "ClockFormat", 0));
        assertEquals("24 hours", prefs.findPreference("ClockFormat").getSummary());
        assertEquals("Visible", prefs.findPreference("statusBarVisibility").getSummary());
        // Item 2 of screenOrientation stores 0, so the read default of 1 would catch a missing
        // write.
        assertEquals(0, Pref.getInt(app, "screenOrientation", 1));
        // Item 3 of DelayOnStart stores 30, and the summary reads "30 seconds".
        assertEquals(30, Pref.getInt(app, "DelayOnStart", 0));
        assertEquals("30 seconds", prefs.findPreference("DelayOnStart").getSummary());
    }

    @Test
    public void switchesStoreTheirSetting() {
        click("hapticFeedback");
        click("musicWidget");
        click("knockOff");
        // Each read uses the opposite of the expected value as its default, so a missing write
        // fails.
        assertFalse(Pref.getBoolean(app, "hapticFeedback", true));
        assertFalse(Pref.getBoolean(app, "musicWidget", true));
        assertTrue(Pref.getBoolean(app, "knockOff", false));

        click("key_standalone_notification_persistent");
        assertTrue(Pref.getBoolean(app, "key_standalone_notification_persistent", false));
        // Switching the persistent notification stops LockscreenHostService.
        assertEquals(LockscreenHostService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        click("key_standalone_enabled");
        assertFalse(Pref.getBoolean(app, "key_standalone_enabled", true));
        // Turning standalone off leaves a lock-screen URI that does not start with "intent:".
        assertFalse(new CryptoPreferences(app).getLockScreenUri().startsWith("intent:"));
    }

    @Test
    public void systemScreensOpen() {
        click("disableSystemLockScreen");
        assertEquals("com.android.settings.ChooseLockGeneric", shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        click("notifications");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(prefs).getNextStartedActivity().getAction());
    }

    /** Picks a picture of one colour in the gallery, answers the darkening question, and returns the background made. */
    private Bitmap pickPicture(int color, int answer) throws Exception {
        choose("LockscreenBackground", 1);
        Intent pick = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A 40 × 80 picture of one colour, encoded as PNG and served under a media URI, as the
        // gallery would return it.
        Bitmap picture = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(prefs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The button answers the darkening question: BUTTON_POSITIVE darkens, BUTTON_NEGATIVE
        // keeps the colours.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        // The background is ready once the "Done" toast shows. This waits at most 100 × 50 ms = 5
        // s and idles the main looper each round so posted results run.
        for (int i = 0; i < 100 && !"Done".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return BitmapFactory.decodeFile(new File(app.getFilesDir(), "LockscreenBackground").getPath());
    }

    /**
     * NATIVE graphics mode gives real pixel data, which the colour checks read.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPickedPictureBecomesTheBackground() throws Exception {
        Bitmap background = pickPicture(Color.RED, AlertDialog.BUTTON_POSITIVE);
        // Darkening takes pure red from 0xff to 0xcc: 204 of 255, i.e. 80%.
        assertEquals(0xcc, Color.red(background.getPixel(background.getWidth() / 2, background.getHeight() / 2)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noToDarkeningKeepsThePicturesColour() throws Exception {
        Bitmap background = pickPicture(0xffc8c8c8, AlertDialog.BUTTON_NEGATIVE);
        // Declining the darkening keeps the grey 0xffc8c8c8 exactly, alpha included.
        assertEquals(0xffc8c8c8, background.getPixel(background.getWidth() / 2, background.getHeight() / 2));
    }

    @Test
    public void aboutShowsTheVersionAndALongPressExportsTheLog() {
        click("info");
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.infoversion);
        assertTrue(version.getText().toString().contains("4.11.22"));

        // The export folder is made beforehand, so the test does not depend on the export creating
        // it.
        new File(Environment.getExternalStorageDirectory(), ".smartlauncher").mkdirs();
        ListView list = prefs.getListView();
        // A long press on the last row exports the log. The copy must have the log file's length
        // and must not be empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, list.getAdapter().getCount() - 1, 0);
        File exported = new File(Environment.getExternalStorageDirectory(), ".smartlauncher/" + app.getPackageName() + ".log");
        assertEquals(((LockscreenContext) app).getLogFile().length(), exported.length());
        assertTrue(exported.length() > 0);
    }

    @Test
    public void unpaidKeepsAdsAndARecordedPurchaseIsRestoredOnNextStart() {
        click("removeAds");
        // Billing is unavailable in the test, so the click shows an error toast with that response
        // code. The licence stays off and the removeAds row stays.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Error " + BillingClient.BillingResponse.BILLING_UNAVAILABLE));
        assertFalse(PremiumLicense.getLicenseStatus(app));
        assertNotNull(prefs.findPreference("removeAds"));

        // A purchase recorded before the next start turns the licence on and removes both the
        // removeAds and consume rows.
        BillingClient.recordPurchaseForTest(SKU);
        prefs = start();
        assertTrue(PremiumLicense.getLicenseStatus(app));
        assertNull(prefs.findPreference("removeAds"));
        assertNull(prefs.findPreference("consume"));
    }

    @Test
    public void ownedItemIsRestoredOnClickAndTheLicenceFollowsTheStore() {
        BillingClient.recordPurchaseForTest(SKU);
        click("removeAds");
        assertTrue(PremiumLicense.getLicenseStatus(app));

        // After the store forgets the purchase, the next start turns the licence off but still
        // hides removeAds. Only the start after that shows the row again.
        BillingClient.clearPurchasesForTest();
        prefs = start();
        assertFalse(PremiumLicense.getLicenseStatus(app));
        assertNull(prefs.findPreference("removeAds"));
        assertNotNull(start().findPreference("removeAds"));
    }
}
