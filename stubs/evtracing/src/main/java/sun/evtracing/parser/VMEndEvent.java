/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * The traced VM ended: no event follows.
 */
public class VMEndEvent extends TraceEvent {

    public VMEndEvent(long timestamp) {
        super(timestamp, 0, 0, 0, 0, 0, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.endVM(this);
    }
}
