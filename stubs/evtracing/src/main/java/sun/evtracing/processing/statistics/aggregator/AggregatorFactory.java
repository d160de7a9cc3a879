/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

/**
 * Creates the aggregators of one drill-down level.
 */
public abstract class AggregatorFactory<A extends Aggregator> {
    public abstract A create();
}
