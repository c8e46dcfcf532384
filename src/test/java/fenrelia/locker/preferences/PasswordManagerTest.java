package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import fenrelia.locker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordManagerTest {
    private Activity a;
    private boolean opened;
    private final Runnable open = new Runnable() {
        public void run() {
            opened = true;
        }
    };

    @Before
    public void start() {
        a = Robolectric.setupActivity(Activity.class);
        // Stored password "1234" and recovery address, which the tests below read.
        Pref.set(a, Pref.KEY_HIDDENAPPSPASSWORD, "1234");
        Pref.set(a, Pref.KEY_RECOVERYEMAIL, "me@example.org");
    }

    @Test
    public void threeWrongPasswordsOfferRecovery() {
        new PasswordManager(a).requestPassword(a, open);
        // Three wrong entries of "0000" bring up the recovery option. Idling lets each new dialog
        // show.
        for (int i = 0; i < 3; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(R.id.password)).setText("0000");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.passwordRecover).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(a.getString(R.string.recoverPasswordConfirm), "me@example.org"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No wrong entry runs the open callback.
        assertFalse(opened);
    }

    /** The server's answer names another address: the password stays. */
    @Test
    public void aResetForAnotherEmailKeepsThePassword() throws Exception {
        // postData is overridden, so no network is used. The answer reports success for an address
        // other than the stored one.
        PasswordManager.ResetPin reset = new PasswordManager(a).new ResetPin() {
            @Override
            public String postData(String pUrl, String email) {
                return "{\"HTTPStatus\":\"200\",\"data\":{\"email\":\"other@example.org\",\"newPin\":\"9999\"}}";
            }
        };
        // get() waits for the background part. Idling then runs the result on the main looper.
        reset.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1234", Pref.get(a, Pref.KEY_HIDDENAPPSPASSWORD, null));
        new PasswordManager(a).requestPassword(a, open);
        // The password is still asked for, so the callback has not run.
        assertFalse(opened);
    }
}
