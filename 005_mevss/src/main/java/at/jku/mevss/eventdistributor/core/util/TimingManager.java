/*
 * Exposes fixed settings through static getters: an alive timeout of 120, statistics tracking
 * switched on and benchmarking switched off.
 */
package at.jku.mevss.eventdistributor.core.util;

public class TimingManager {
	final static int ALIVE_TIMEOUT= 120;
	private final static boolean TRACK_STATISTICS=true;
	private final static boolean BENCHMARK_ACTIVE = false;
    
	public static int getAliveTimeout() {
		return ALIVE_TIMEOUT;
	}


	public static boolean trackStatistics() {
		return TRACK_STATISTICS;
	}

	public static boolean benchmarkActive() {
		return BENCHMARK_ACTIVE;
	}
	

}
