package at.jku.ase.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the outside logging library's provider: hands each logger on to java.util.logging,
 * named after the class it logs for.
 */
public class LoggingProvider {

	public static IDoplerLogger getLogger(Class<?> clazz) {
		Logger logger = Logger.getLogger(clazz.getName());
		return new IDoplerLogger() {
			public void error(Throwable t) {
				logger.log(Level.SEVERE, String.valueOf(t), t);
			}

			public void error(String message) {
				logger.severe(message);
			}

			public void error(String message, Throwable t) {
				logger.log(Level.SEVERE, message, t);
			}

			public void warn(String message) {
				logger.warning(message);
			}

			public void info(String message) {
				logger.info(message);
			}
		};
	}
}
