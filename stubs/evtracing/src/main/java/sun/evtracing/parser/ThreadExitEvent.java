/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread ended.
 */
public class ThreadExitEvent extends TraceEvent {

    public ThreadExitEvent(long timestamp, long thread) {
        super(timestamp, thread, 0, 0, 0, 0, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.threadExit(this);
    }
}
