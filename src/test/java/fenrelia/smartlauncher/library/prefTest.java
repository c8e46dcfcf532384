package fenrelia.smartlauncher.library;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class prefTest {

    @Test
    public void anIntIsReadBackAsSet() {
        Context c = RuntimeEnvironment.getApplication();
        pref.setInt(c, "count", 7);
        assertEquals(7, pref.getInt(c, "count"));
        // A stored value wins over the default passed in.
        assertEquals(7, pref.getInt(c, "count", 3));
    }
}
