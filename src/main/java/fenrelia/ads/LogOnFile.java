/*
 * Appends one timestamped line per call to a log file, creating the file if it is missing.
 * Failures never propagate: they are only logged to logcat, and a failed creation skips the write.
 */
package fenrelia.ads;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOnFile {


    public static void log(String prefix, String msg) {
        // A relative path, resolved against the process's working directory.
        File file = new File("sdcard/ads.log");
        if (!file.exists()) {

            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.w("LogOnFile", "Can't write missing permission.");
                return;
            }
        }
        try {
            // SSSS prints milliseconds zero-padded to four digits, so 42 ms at 14:03:07 gives
            // "14:03:07:0042".
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SSSS");
            String timestamp = df.format(new Date());

            // Opened in append mode and closed after each call, so every line is written before
            // the method returns.
            BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
            buf.append(timestamp + " " + prefix + ": " + msg);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            Log.e("LogOnFile", "check the app has permission to write on external memory");
        }


    }

}
