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
	Logger getLogger(Class owner);

	final class DefaultImpls {
		// default-argument form: the tag is not used
		public static Logger getLogger$default(LoggerFactory factory, Class owner, String tag, int mask, Object marker) {
			// mask and marker are ignored too; every call resolves by owner alone.
			return factory.getLogger(owner);
		}
	}
}
