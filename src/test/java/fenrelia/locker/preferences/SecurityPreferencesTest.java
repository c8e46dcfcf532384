package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;

import fenrelia.locker.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SecurityPreferencesTest {
    private SecurityPreferences a;

    @Before
    public void start() {
        // Storage is mounted before clear(), which already builds a CryptoPreferences.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing before setup keeps a PIN left by an earlier test from shaping the screen.
        clear();
        a = Robolectric.buildActivity(SecurityPreferences.class).setup().get();
    }

    /** The PIN file outlives a test (its folder is fixed when CryptoPreferences loads): start and leave it clean. */
    @After
    public void clear() {
        CryptoPreferences c = stored();
        c.removePin();
        c.removeEmail();
        c.removeEmergencyPin();
        c.commit();
        c.destroy();
    }

    private void click(String key) {
        a.findPreference(key).performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types text into the field of the dialog on top and presses one of its buttons. */
    private void enter(int field, String text, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(field)).setText(text);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void createPin(String pin) {
        click("securitySystem");
        // The PIN is entered twice: once, then as confirmation.
        enter(R.id.password, pin, DialogInterface.BUTTON_POSITIVE);
        enter(R.id.password, pin, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * A new instance on each call, so every check reads the stored file.
     */
    private CryptoPreferences stored() {
        return new CryptoPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void createChangeAndRemovePin() {
        createPin("1234");
        // After the PIN is made, a recovery-email dialog follows.
        enter(R.id.recoveryEmail, "me@example.org", DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", stored().getPin());
        assertEquals("me@example.org", stored().getEmail());
        assertTrue(Pref.getBoolean(a, "securitySystem", false));
        assertTrue(((CheckBoxPreference) a.findPreference("securitySystem")).isChecked());

        click("securitySystem");
        enter(R.id.password, "1234", DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored().isPinSet());
        assertFalse(Pref.getBoolean(a, "securitySystem", true));

        createPin("5678");
        // The neutral button skips the email, so no address is stored.
        enter(R.id.recoveryEmail, "", DialogInterface.BUTTON_NEUTRAL);
        assertEquals("5678", stored().getPin());
        assertFalse(stored().isEmailSet());
    }

    @Test
    public void shortPinMismatchAndBadEmailAreRefused() {
        click("securitySystem");
        // "12" is too short: the toast asks for 4 digits and the dialog stays open for another
        // try.
        enter(R.id.password, "12", DialogInterface.BUTTON_POSITIVE);
        assertEquals(String.format(a.getString(R.string.pinMustBe), 4), ShadowToast.getTextOfLatestToast());
        enter(R.id.password, "1234", DialogInterface.BUTTON_POSITIVE);
        // "4321" does not match the first "1234", so nothing is stored.
        enter(R.id.password, "4321", DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.pinsDoesntMatch), ShadowToast.getTextOfLatestToast());
        assertFalse(stored().isPinSet());

        createPin("1111");
        enter(R.id.recoveryEmail, "not-an-email", DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.invalidEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(stored().isEmailSet());
        enter(R.id.recoveryEmail, "ok@example.org", DialogInterface.BUTTON_POSITIVE);
        assertEquals("ok@example.org", stored().getEmail());
    }

    @Test
    public void removalNeedsTheCurrentOrEmergencyPin() {
        createPin("1234");
        enter(R.id.recoveryEmail, "", DialogInterface.BUTTON_NEGATIVE);
        // Both an empty entry and a wrong PIN are refused, and the PIN stays "1234".
        for (String wrong : new String[]{"", "9999"}) {
            click("securitySystem");
            enter(R.id.password, wrong, DialogInterface.BUTTON_POSITIVE);
            assertEquals(a.getString(R.string.wrongPin), ShadowToast.getTextOfLatestToast());
            assertEquals("1234", stored().getPin());
        }
        click("securityReset"); // offline recovery: issues an emergency PIN
        String emergency = stored().getEmergencyPin();
        assertTrue(stored().isEmergencyPinSet());
        click("securitySystem");
        // The emergency PIN is accepted in place of "1234" and removes the PIN.
        enter(R.id.password, emergency, DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored().isPinSet());
    }

    @Test
    public void feedbackAndDelayAreStored() {
        click("securityFeedback");
        assertFalse(Pref.getBoolean(a, "securityFeedback", true));

        click("securitySystemDelay");
        // Item 2 of the delay list stores 15 seconds.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(15, Pref.getInt(a, "securitySystemDelay", 0));
        assertEquals(a.getResources().getQuantityString(R.plurals.calendar_template_seconds, 15, 15),
                a.findPreference("securitySystemDelay").getSummary());
    }
}
