/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * Takes the contention of a park that ended.
 */
public interface ParkBlockerAnalyser {
    void parked(Contention contention);
}
