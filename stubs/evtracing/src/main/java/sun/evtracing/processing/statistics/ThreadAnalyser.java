/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.statistics;

import java.util.HashSet;
import java.util.Set;

import sun.evtracing.parser.ThreadExitEvent;
import sun.evtracing.parser.ThreadStartEvent;
import sun.evtracing.parser.VMEndEvent;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.Sanity;
import sun.evtracing.processing.statistics.aggregator.ContentionProcessor;
import sun.evtracing.processing.statistics.metadata.Contention;

/**
 * Keeps track of the live threads and hands the contentions the other analysers build to the
 * processor.
 */
public class ThreadAnalyser {
    private final ContentionProcessor processor;
    private final Set<JavaThread> live = new HashSet<>();

    public ThreadAnalyser(ContentionProcessor processor) {
        this.processor = processor;
    }

    public void start(ThreadStartEvent event) {
        if (!live.add(event.thread())) {
            Sanity.warn("thread " + event.thread() + " started twice");
        }
    }

    public void exit(ThreadExitEvent event) {
        if (!live.remove(event.thread())) {
            Sanity.warn("thread " + event.thread() + " exited without having started");
        }
    }

    public void endVM(VMEndEvent event) {
        live.clear();
    }

    void submit(Contention contention) {
        processor.submit(contention);
    }
}
