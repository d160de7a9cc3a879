/*
 * Hands out threads named from a fixed base name plus a running counter, so successive threads get
 * "-0", "-1" and onward.
 */
package at.jku.mevss.eventdistributor.core.util;

import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
	
	private final String baseName;
	private int runningNr = 0;

	public NamedThreadFactory(String baseName) {
		this.baseName =baseName;
	}


	@Override
	public synchronized Thread newThread(Runnable runnable) {
		// Synchronized, so two threads asking at once never get the same number.
		return new Thread(runnable, baseName + "-" + runningNr++);
	}

}
