package fenrelia.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compositeFileLoggersWriteWhatTheLevelLetsThrough() throws Exception {
        File first = tmp.newFile("a.log");
        File second = tmp.newFile("b.log");
        new Log.Builder().enabled(true).setMinimumLogLevel(LogLevel.DEBUG)
                .setLogger(new CompositeLogger(new FileLogger(first), new FileLogger(second))).build();

        Log.i("Tag", "dropped");
        Log.w("Tag", "kept\nsecond line");

        for (File file : new File[]{first, second}) {
            List<String> lines = Files.readAllLines(file.toPath());
            // Each file begins with a header whose third line is the instance banner. The warning
            // follows at indexes 5 and 6, and seven lines in all show the info message wrote
            // nothing.
            assertTrue(lines.get(2).startsWith(">>>>>>>>>>> New Instance "));
            // Each line of a multi-line message is written on its own, with the level and padded
            // tag in front.
            assertEquals("  W | Tag                     | kept", lines.get(5));
            assertEquals("  W | Tag                     | second line", lines.get(6));
            assertEquals(7, lines.size());
        }
    }

    @Test
    public void disabledLogWritesNothing() throws Exception {
        File file = tmp.newFile("c.log");
        // Without enabled(true) the log is off, and not even the header reaches the file.
        new Log.Builder().setLogger(new FileLogger(file)).build();
        Log.e("Tag", "message");
        assertEquals(0, file.length());
    }

    @Test(expected = IllegalArgumentException.class)
    public void compositeNeedsALogger() {
        new CompositeLogger();
    }
}
