package fenrelia.logger;

/**
 * Used to pipe logs to other loggers such as a {@link FileLogger} and
 * a {@link LogcatLogger}.
 */
public class CompositeLogger extends AbsLogger {

    /**
     * Holds the caller's array as passed; loggers run in array order.
     */
    private final AbsLogger[] mLoggers;

    public CompositeLogger(AbsLogger... loggers) {
        // A composite with no targets would silently drop every message, so construction fails
        // instead.
        if (loggers == null || loggers.length == 0) {
            throw new IllegalArgumentException("You must use at least one logger!");
        }

        mLoggers = loggers;
    }

    @Override
    protected void log(LogLevel pLevel, String tag, String msg) {
        for (AbsLogger logger : mLoggers) {
            // A sink that throws stops delivery to the loggers after it.
            logger.log(pLevel, tag, msg);
        }
    }
}
