/*
 * Appends log entries to one text file, opening it in append mode on each call and closing it
 * afterwards. A file over the size limit is deleted only when the logger is constructed. The first
 * entry of each instance is preceded by a separator header stamped with the instance's creation
 * time.
 */
package fenrelia.logger;

import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Used to print logs to file.
 */
@SuppressWarnings("unused")
public class FileLogger extends AbsLogger {
    /**
     * 1024*1024*2 = 2,097,152 bytes; it is checked only in the constructor, so the file can grow
     * past it while an instance runs.
     */
    private static int MAX_LOG_SIZE = 1024*1024*2;
    Long startTime = System.currentTimeMillis();
    File mFile;
    public FileLogger(File file) {
        mFile = file;
        android.util.Log.i("FileLogger", "File logger for   " + file);
        if (file.length() > MAX_LOG_SIZE)
            file.delete();
    }

    @SuppressWarnings("unused")
    @Override
    protected synchronized void log(LogLevel pLevel, String tag, String msg) {
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(mFile, true))) {
            // startTime holds the creation time until the first write and is then set to 0, so the
            // header is written once per instance.
            if(startTime != 0){
                buf.newLine();
                buf.newLine();
                buf.append(">>>>>>>>>>> New Instance ").append(DateFormat.format("dd/MM/y HH:mm:ss", startTime));
                buf.newLine();
                buf.newLine();
                buf.newLine();
                startTime = 0L;
            }
            for(String line : msg.split("\n")){
                // Each message line becomes its own row with the level letter padded to 2 columns
                // and the tag to 24, e.g. WARN, tag "Net", message "a\nb" gives two rows ending "|
                // a" and "| b".
                buf.append(String.format("  %-2s| %-24s| %s", pLevel, tag, line));
                buf.newLine();
            }
        } catch (IOException e) {
            android.util.Log.e("FileLogger", "Unable to log: ", e);
        }
    }

}
