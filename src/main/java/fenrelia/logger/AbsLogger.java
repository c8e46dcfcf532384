/*
 * Defines the logger contract: five final shortcut methods, one per LogLevel, each pass tag and
 * message unchanged to the single abstract log method that subclasses implement to write output.
 */
package fenrelia.logger;

public abstract class AbsLogger {

    public final void v(String tag, String msg) {
        log(LogLevel.VERBOSE, tag, msg);
    }

    public final void i(String tag, String msg) {
        log(LogLevel.INFO, tag, msg);
    }

    public final void d(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg);
    }

    public final void w(String tag, String msg) {
        log(LogLevel.WARN, tag, msg);
    }

    public final void e(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg);
    }

    protected abstract void log(LogLevel pLevel, String tag, String msg);
}
