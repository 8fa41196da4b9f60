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
	void error(Throwable e);

	/**
	 * Prints log in ERROR mode with a string message
	 */
	void errorMessage(String msg, Object... args);

	/**
	 * Prints log in ERROR mode with a string message (short name some callers use)
	 */
	default void e(String msg) {
		errorMessage(msg);
	}
}
