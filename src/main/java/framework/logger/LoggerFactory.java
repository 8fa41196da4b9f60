package framework.logger;

/**
 * Interface for generating logger instance by initiator class
 */
public interface LoggerFactory {
	/**
	 * Returns a logger for the given class
	 *
	 * @param owner class owner
	 * @return logger instance
	 */
	Logger createLogger(Class owner);

	/**
	 * Other names callers use for createLogger
	 */
	default Logger getLogger(Class owner) {
		return createLogger(owner);
	}

	default Logger forClass(Class owner) {
		return createLogger(owner);
	}

	default Logger create(Class owner) {
		return createLogger(owner);
	}

	final class DefaultImpls {
		// default-argument form: the tag is not used
		public static Logger getLogger$default(LoggerFactory factory, Class owner, String tag, int mask, Object marker) {
			// mask and marker are ignored too; every call resolves by owner alone.
			return factory.getLogger(owner);
		}
	}
}
