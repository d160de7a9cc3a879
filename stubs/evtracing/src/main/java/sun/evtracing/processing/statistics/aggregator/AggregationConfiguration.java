/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import sun.evtracing.parser.metadata.MethodFilter;

/**
 * The method blacklist for call-chain labels and the duration filters that merge() applies: a child
 * below the absolute threshold (ns) or below the relative fraction of its parent's sum (the larger
 * of the two when both are on) goes into the hidden child.
 */
public class AggregationConfiguration {
    final MethodFilter methodFilter;
    final boolean absoluteDurationFilterEnabled;
    final boolean relativeDurationFilterEnabled;
    final long absoluteDurationFilterThreshold;
    final double relativeDurationFilterThreshold;

    public AggregationConfiguration(MethodFilter methodFilter, boolean absoluteDurationFilterEnabled,
                                    boolean relativeDurationFilterEnabled, long absoluteDurationFilterThreshold,
                                    double relativeDurationFilterThreshold) {
        this.methodFilter = methodFilter;
        this.absoluteDurationFilterEnabled = absoluteDurationFilterEnabled;
        this.relativeDurationFilterEnabled = relativeDurationFilterEnabled;
        this.absoluteDurationFilterThreshold = absoluteDurationFilterThreshold;
        this.relativeDurationFilterThreshold = relativeDurationFilterThreshold;
    }

    long threshold(long parentSum) {
        long relative = (long) (parentSum * relativeDurationFilterThreshold);
        if (absoluteDurationFilterEnabled && relativeDurationFilterEnabled) {
            return Math.max(relative, absoluteDurationFilterThreshold);
        }
        return absoluteDurationFilterEnabled ? absoluteDurationFilterThreshold : relativeDurationFilterEnabled ? relative : 0L;
    }
}
