package at.jku.ase.logging;

/**
 * Stand-in for the outside logging library's logger interface: only the members the event
 * publisher calls.
 */
public interface IDoplerLogger {

	void error(Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void warn(String message);

	void info(String message);
}
