/*
 * Prints one semicolon-separated line when a JUnit test starts, succeeds or fails. Each line holds
 * the simple class name, the method name, <default> and, after the test ends, its status.
 */
package at.jku.mevss.anttracks.test;

import org.junit.rules.TestWatcher;
import org.junit.runner.Description;

class TestResultReporter extends TestWatcher {
	final CerberusCompatibleTest owner;

	TestResultReporter(final CerberusCompatibleTest owner) {
		super();
		this.owner = owner;
	}

	@Override
	protected void starting(final Description description) {
		// The blank line first keeps the record on a line of its own, even when earlier output
		// ended mid-line.
		System.out.println("");
		System.out.println(className(description) + ";" + description.getMethodName() + ";<default>");
	}

	@Override
	protected void succeeded(final Description description) {
		System.out.println("");
		System.out.println(className(description) + ";" + description.getMethodName() + ";<default>;test=succeeded");
	}

	@Override
	protected void failed(final Throwable e, final Description description) {
		System.out.println("");
		System.out.println(className(description) + ";" + description.getMethodName() + ";<default>;test=failed");
	}

	private String className(final Description description) {
		// Keeps the text after the last dot, so a.b.FooTest gives FooTest. A name with no dot
		// stays whole, since -1 + 1 is 0.
		return description.getClassName().substring(description.getClassName().lastIndexOf(".") + 1);
	}

}
