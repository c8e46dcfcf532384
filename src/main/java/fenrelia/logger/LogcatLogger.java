/*
 * Sends each entry to the logcat call that matches its level, so a WARN entry reaches
 * android.util.Log.w with its tag and message unchanged. Log uses this as its default sink.
 */
package fenrelia.logger;

/**
 * Used to print logs to logcat.
 */
public class LogcatLogger extends AbsLogger {

    @Override
    protected void log(LogLevel level, String tag, String msg) {
        switch (level) {
            case VERBOSE:
                android.util.Log.v(tag, msg);
                break;
            case INFO:
                android.util.Log.i(tag, msg);
                break;
            case DEBUG:
                android.util.Log.d(tag, msg);
                break;
            case WARN:
                android.util.Log.w(tag, msg);
                break;
            case ERROR:
                android.util.Log.e(tag, msg);
                break;
            // Each of the five constants has its own case, so this branch writes nothing.
            default:
                break;
        }
    }
}
