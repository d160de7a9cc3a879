/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread unparked another, at a stack.
 */
public class ThreadUnparkEvent extends TraceEvent {

    public ThreadUnparkEvent(long timestamp, long thread, long unparkedThread, long stack) {
        super(timestamp, thread, unparkedThread, 0, 0, stack, null);
    }

    public JavaThread unparkedThread() {
        return otherThread;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.threadUnpark(this);
    }
}
