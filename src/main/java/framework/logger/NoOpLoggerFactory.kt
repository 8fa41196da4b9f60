/*
 * A LoggerFactory whose loggers discard every message, argument and throwable. createLogger
 * ignores the class and returns a new NoOpLogger on each call, so callers can log without any
 * output.
 */
package framework.logger

class NoOpLoggerFactory : LoggerFactory {
    override fun createLogger(clazz: Class<*>): Logger = NoOpLogger()

    private class NoOpLogger : Logger {
        override fun verbose(message: String, vararg args: Any?) {}
        override fun debug(message: String, vararg args: Any?) {}
        override fun info(message: String, vararg args: Any?) {}
        override fun warn(message: String, vararg args: Any?) {}
        override fun error(message: String, vararg args: Any?) {}
        override fun logThrowable(throwable: Throwable) {}
    }
}
