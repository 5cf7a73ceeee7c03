package unnamed;

/**
 * Log levels used by TagManagerLog; two of them also take a Throwable.
 */
interface LogSink {
  void errorWithException(String message, Throwable throwable);
  void error(String message);
  void info(String message);
  void warnWithException(String message, Throwable throwable);
  void verbose(String message);
  void warning(String message);
}
