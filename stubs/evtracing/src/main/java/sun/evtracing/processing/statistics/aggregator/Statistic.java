/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

/**
 * The summed duration (ns) and count of the contentions an aggregator received.
 */
public class Statistic {
    private long sum;
    private long count;

    void add(long duration, long contentions) {
        sum += duration;
        count += contentions;
    }

    public long getSum() {
        return sum;
    }

    public long getCount() {
        return count;
    }
}
