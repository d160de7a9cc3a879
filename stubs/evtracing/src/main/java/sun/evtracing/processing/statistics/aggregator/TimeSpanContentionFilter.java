/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * Passes on the contentions that start within [begin, end] (ns, the clock of the markers); -1
 * leaves that side open.
 */
public class TimeSpanContentionFilter implements ContentionProcessor {
    private final ContentionProcessor next;
    private final long begin;
    private final long end;

    public TimeSpanContentionFilter(ContentionProcessor next, long begin, long end) {
        this.next = next;
        this.begin = begin;
        this.end = end;
    }

    @Override
    public void submit(Contention contention) {
        if ((begin == -1L || contention.startTime >= begin) && (end == -1L || contention.startTime <= end)) {
            next.submit(contention);
        }
    }

    @Override
    public void merge() {
        next.merge();
    }
}
