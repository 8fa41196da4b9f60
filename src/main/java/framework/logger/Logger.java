package framework.logger;

/**
 * Logger interface with calls to print logs in one place.
 */
public interface Logger {
	/**
	 * Prints log in VERBOSE mode
	 */
	void verbose(String msg, Object... args);

	/**
	 * Prints log in DEBUG mode
	 */
	void debug(String msg, Object... args);

	/**
	 * Prints log in INFO mode
	 */
	void info(String msg, Object... args);

	/**
	 * Prints log in WARN mode
	 */
	void warn(String msg, Object... args);

	/**
	 * Prints log in ERROR mode for a throwable
	 */
	default void error(Throwable e) {
		logThrowable(e);
	}

	/**
	 * Prints log in ERROR mode with a string message
	 */
	default void errorMessage(String msg, Object... args) {
		error(msg, args);
	}

	/**
	 * Prints log in ERROR mode with a string message (the name most callers use)
	 */
	void error(String msg, Object... args);

	/**
	 * Prints log in ERROR mode for a throwable (the name implementers use)
	 */
	void logThrowable(Throwable e);

	// Short names some callers use

	default void e(String msg) {
		error(msg);
	}

	default void w(String msg) {
		warn(msg);
	}

	default void f(String msg) {
		warn(msg);
	}

	default void i(String msg) {
		info(msg);
	}

	default void log(String msg) {
		info(msg);
	}

	default void logError(Throwable e) {
		logThrowable(e);
	}
}
