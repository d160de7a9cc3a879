/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread interrupted another.
 */
public class ThreadInterruptEvent extends TraceEvent {

    public ThreadInterruptEvent(long timestamp, long thread, long affectedThread) {
        super(timestamp, thread, affectedThread, 0, 0, 0, null);
    }

    public JavaThread affectedThread() {
        return otherThread;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.threadInterrupt(this);
    }
}
