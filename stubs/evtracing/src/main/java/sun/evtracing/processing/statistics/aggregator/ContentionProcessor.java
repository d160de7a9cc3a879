/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics.aggregator;

import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * A stage of the contention chain. merge() says that all input is submitted; each stage passes it
 * on.
 */
public interface ContentionProcessor {
    void submit(Contention contention);

    void merge();
}
