/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread parked, blocked on an object (0: none), at a stack.
 */
public class ThreadParkBeginEvent extends TraceEvent {

    public ThreadParkBeginEvent(long timestamp, long thread, long blocker, long stack) {
        super(timestamp, thread, 0, 0, blocker, stack, null);
    }

    public JavaObject blocker() {
        return object;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.threadParkBegin(this);
    }
}
