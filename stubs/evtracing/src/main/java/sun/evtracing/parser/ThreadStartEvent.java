/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread started.
 */
public class ThreadStartEvent extends TraceEvent {

    public ThreadStartEvent(long timestamp, long thread) {
        super(timestamp, thread, 0, 0, 0, 0, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.threadStart(this);
    }
}
