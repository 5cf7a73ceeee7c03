/*
 * Static logging front whose six methods each pass their arguments straight to the logger field.
 * Since logger is private and nothing here reassigns it, every call goes to the DefaultLog created
 * when the class loads.
 */
package unnamed;

/**
 * Every static method forwards unchanged to the one shared LogSink in logger, which starts as a
 * DefaultLog.
 */
public final class TagManagerLog {

    private static LogSink logger = new DefaultLog();

    public static void errorWithException(String message, Throwable throwable) {
        logger.errorWithException(message, throwable);
    }

    public static void error(String message) {
        logger.error(message);
    }

    public static void info(String message) {
        logger.info(message);
    }

    public static void warnWithException(String message, Throwable throwable) {
        logger.warnWithException(message, throwable);
    }

    public static void verbose(String message) {
        logger.verbose(message);
    }

    public static void warning(String message) {
        logger.warning(message);
    }

}
