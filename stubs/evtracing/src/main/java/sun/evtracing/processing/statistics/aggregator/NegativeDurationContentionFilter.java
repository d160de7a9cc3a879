/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * Drops contentions with a negative duration.
 */
public class NegativeDurationContentionFilter implements ContentionProcessor {
    private final ContentionProcessor next;

    public NegativeDurationContentionFilter(ContentionProcessor next) {
        this.next = next;
    }

    @Override
    public void submit(Contention contention) {
        if (contention.duration >= 0) {
            next.submit(contention);
        }
    }

    @Override
    public void merge() {
        next.merge();
    }
}
