package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoPreferencesTest {

    @Test
    public void valuesSurviveANewInstance() {
        CryptoPreferences prefs = new CryptoPreferences(RuntimeEnvironment.getApplication());
        prefs.setPin("4321");
        prefs.setEmail("someone@example.org");
        prefs.setLockScreenUri("intent:#Intent;component=a.b/.C;end");
        assertTrue(prefs.commit());

        CryptoPreferences read = new CryptoPreferences(RuntimeEnvironment.getApplication());
        assertEquals("4321", read.getPin());
        assertEquals("someone@example.org", read.getEmail());
        assertEquals("intent:#Intent;component=a.b/.C;end", read.getLockScreenUri());

        read.removePin();
        read.commit();
        assertFalse(new CryptoPreferences(RuntimeEnvironment.getApplication()).isPinSet());
    }
}
