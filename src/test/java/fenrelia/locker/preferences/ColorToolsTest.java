package fenrelia.locker.preferences;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ColorToolsTest {

    @Test
    public void aPackedColorIsReadAsItsChannels() {
        // 0xFFFF8000 is opaque with channels 255, 128 and 0, so both LAB values must match
        // exactly.
        assertEquals(0, ColorTools.findDifference(ColorTools.RGBtoLAB(0xFFFF8000), ColorTools.RGBtoLAB(255, 128, 0)), 0);
    }
}
