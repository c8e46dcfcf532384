/*
 * Routes static logging calls through one shared instance, which filters by the enabled flag,
 * disabled tags and minimum level rank, can prefix the message with a chain of caller frames, and
 * hands the result to a single AbsLogger. Builder fills a fresh instance and build() installs it.
 * Until then getInstance creates a default that targets logcat but is disabled, so nothing is
 * logged. Meter times named sections through the same info and error calls.
 */
package fenrelia.logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * Logger, in order to use follow these steps.
 *
 * <p>
 * <li>
 *     Initialize <i>Log</i> using a {@link fenrelia.logger.Log.Builder}.
 * </li>
 * <li>
 *     Log your content.
 * </li>
 * </p>
 */
public class Log {
    private static Log sInstance;
    private AbsLogger mLogger;
    private int mMaxStackEntries = 0;
    private boolean mShowFullName = false;
    private LogLevel mMinLogLevel = LogLevel.VERBOSE;
    private HashSet<String> mDisabledTags = new HashSet<>();
    private boolean enabled = false;

    private Log() {
        mLogger = new LogcatLogger();
    }

    /**
     * Lazily creates the disabled default; Builder.build() replaces this object rather than
     * configuring it.
     */
    private static Log getInstance() {
        if (sInstance == null) {
            sInstance = new Log();
        }

        return sInstance;
    }

    public static void v(String tag, String msg) {
        startLog(LogLevel.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        startLog(LogLevel.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        startLog(LogLevel.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        startLog(LogLevel.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        startLog(LogLevel.ERROR, tag, msg);
    }

    /**
     * The throwable's stack trace follows the message as extra lines, which FileLogger writes as
     * separate rows.
     */
    public static void v(String tag, String msg, Throwable tr) {
        startLog(LogLevel.VERBOSE, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void d(String tag, String msg, Throwable tr) {
        startLog(LogLevel.DEBUG, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void i(String tag, String msg, Throwable tr) {
        startLog(LogLevel.INFO, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void w(String tag, String msg, Throwable tr) {
        startLog(LogLevel.WARN, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    public static void e(String tag, String msg, Throwable tr) {
        startLog(LogLevel.ERROR, tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
    }

    private static void startLog(LogLevel logLevel, String tag, String msg) {
        Log log = getInstance();
        // Ranks compare through getValue, so with minimum WARN (3) only WARN and ERROR (4) pass.
        if(log.enabled && !log.mDisabledTags.contains(tag) && logLevel.getValue() >= log.mMinLogLevel.getValue()){
            StringBuilder sb = new StringBuilder();
            if(log.mMaxStackEntries > 0){
                LinkedList<StackTraceElement> elements = new LinkedList<>(Arrays.asList(Thread.currentThread().getStackTrace()));
                // Reversing puts the outermost frame first and the frames of this logging call
                // last.
                Collections.reverse(elements);
                // print stack up to start
                int printUntil = elements.size() - 4;
                int startfrom;
                // printUntil drops the four innermost frames. Example: 20 frames and a limit of 5
                // give printUntil 16 and startfrom 11, printing indices 11 to 15, the callers
                // closest to the log call; a limit above 16 starts from 0. With fewer than four
                // frames printUntil is negative and the loop prints nothing.
                if(log.mMaxStackEntries > printUntil) {
                    startfrom = 0;
                } else {
                    startfrom = printUntil-log.mMaxStackEntries;
                }
                for(int i = startfrom; i < printUntil; i++){
                    String end;
                    // A line number of 0 is left out of the frame text.
                    if (elements.get(i).getLineNumber() != 0) {
                        end = String.format("(%d)->", elements.get(i).getLineNumber());
                    } else {
                        end = "->";
                    }
                    String className;
                    if(!log.mShowFullName) {
                        // The short form keeps the text after the last dot, so "a.b.Main" becomes
                        // "Main"; a name made only of dots splits to nothing and falls back to the
                        // full name.
                        String[] parts = elements.get(i).getClassName().split("\\.");
                        if(parts.length == 0)
                            className = elements.get(i).getClassName();
                        else
                            className = parts[parts.length-1];
                    } else {
                        className = elements.get(i).getClassName();
                    }
                    sb.append(className).append(".").append(elements.get(i).getMethodName()).append(end);
                }

                // The prefix reads like "Main.onCreate(42)->Foo.bar(7)->", then a space and the
                // message.
                sb.append(" ").append(msg);
            } else {
                sb.append(msg);
            }
            log.mLogger.log(logLevel, tag, sb.toString());
        }
    }
    /**
     * Named stopwatches keyed by tag in a static map: start() resets a tag, getLap logs at INFO
     * the time since the previous lap and since start and then moves the lap mark, and stop()
     * forgets the tag.
     */
    public static class Meter {
        static class MeterInstance {
            public MeterInstance(){
                start = System.currentTimeMillis();
                lastlap = start;
                lap = 0;
            }
            long start=0;
            int lap=0;
            long lastlap=0;
        }
        static HashMap<String, MeterInstance> instances = new HashMap<>();

        public  static void start(String TAG) {
            instances.put(TAG, new MeterInstance());
        }
        public  static void stop(String TAG) {
            instances.remove(TAG);
        }
        public  static void getLap(String TAG) {
            getLap(TAG, "");
        }
        public  static void getLap(String TAG, String description) {
            MeterInstance currentLap = instances.get(TAG);
            // Without start() for this tag, an error entry is logged and no lap is recorded.
            if(currentLap == null) {
                e(TAG, "Error while getLap: call start() first");
            } else {
                // Example: started at 1000 ms, previous lap at 1500 and called at 1800, this logs
                // "lap 300ms, total 800ms", with the description padded to 16 columns.
                i(TAG, String.format("%-16s -> lap %4dms, total %4dms", description, System.currentTimeMillis() - currentLap.lastlap, System.currentTimeMillis() - currentLap.start));
                currentLap.lastlap = System.currentTimeMillis();
                currentLap.lap++;
            }
        }
    }

    /**
     * Each Builder owns a fresh Log with logcat as sink, minimum VERBOSE and enabled false, so
     * enabled(true) is needed for any output.
     */
    public static class Builder {
        private Log mLog;

        public Builder() {
            mLog = new Log();
        }

        public Builder setMaxStackEntries(int stackEntries){
            mLog.mMaxStackEntries = stackEntries;
            return this;
        }

        public Builder setLogger(AbsLogger logger) {
            mLog.mLogger = logger;
            return this;
        }
        public Builder setMinimumLogLevel(LogLevel logLevel) { mLog.mMinLogLevel = logLevel; return this; }

        public Builder showFullyQualifiedClassNames(boolean show){
            mLog.mShowFullName = show;

            return this;
        }
        public Builder enabled(boolean enabled){
            mLog.enabled = enabled;

            return this;
        }

        /**
         * Installs this Builder's instance as the shared one; the Builder keeps its reference, so
         * setters called after build still change the installed configuration.
         */
        public void build() {
            sInstance = mLog;
        }
    }
}
