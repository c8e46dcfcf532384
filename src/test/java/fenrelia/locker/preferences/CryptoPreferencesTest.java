package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptoPreferencesTest {

    @Test
    public void valuesSurviveANewInstance() {
        // Each new CryptoPreferences reads from storage, so the second instance shows only what
        // commit() wrote.
        CryptoPreferences prefs = new CryptoPreferences(RuntimeEnvironment.getApplication());
        prefs.setPin("4321");
        prefs.setEmail("someone@example.org");
        prefs.setLockScreenUri("intent:#Intent;component=a.b/.C;end");
        assertTrue(prefs.commit());

        CryptoPreferences read = new CryptoPreferences(RuntimeEnvironment.getApplication());
        assertEquals("4321", read.getPin());
        assertEquals("someone@example.org", read.getEmail());
        assertEquals("intent:#Intent;component=a.b/.C;end", read.getLockScreenUri());

        // The PIN is removed and committed again, so a third instance confirms the removal was
        // stored and later tests start without a PIN.
        read.removePin();
        read.commit();
        assertFalse(new CryptoPreferences(RuntimeEnvironment.getApplication()).isPinSet());
    }

    /** An instance that wrote the file while it was made still reloads on another instance's change. */
    @Test
    public void anotherInstancesChangeIsReloaded() {
        Application app = RuntimeEnvironment.getApplication();
        // The reader is made while storage reads as unmounted. Storage is then mounted again, and
        // idling the main looper lets queued work run before the writer's next change.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CryptoPreferences writer = new CryptoPreferences(app);
        writer.setPin("1111");
        writer.commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        CryptoPreferences reader = new CryptoPreferences(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(Looper.getMainLooper()).idle();

        writer.setPin("2222");
        writer.commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2222", reader.getPin());
        // Leaves no PIN behind for other tests.
        reader.removePin();
        reader.commit();
    }
}
