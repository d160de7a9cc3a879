/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import sun.evtracing.parser.TraceEvent;
import sun.evtracing.parser.VMEndEvent;

/**
 * Hands the events on in timestamp order: a traced VM writes each thread's events from its own
 * buffer, so they arrive interleaved out of order. The events are held until the VM end event,
 * then sorted (stable, so equal timestamps keep their order) and handed on, the VM end last.
 */
public class TraceEventReorderHandler extends AbstractTraceEventHandler {
    private final TraceEventHandler next;
    private final List<TraceEvent> pending = new ArrayList<>();

    public TraceEventReorderHandler(TraceEventHandler next) {
        this.next = next;
    }

    @Override
    protected void handle(TraceEvent event) {
        pending.add(event);
    }

    @Override
    public void endVM(VMEndEvent event) {
        pending.sort(Comparator.comparingLong(TraceEvent::timestamp));
        for (TraceEvent e : pending) {
            e.dispatch(next);
        }
        pending.clear();
        next.endVM(event);
    }
}
