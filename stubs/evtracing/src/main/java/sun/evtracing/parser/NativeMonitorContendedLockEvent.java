/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A thread started to block on a contended native monitor, at a stack.
 */
public class NativeMonitorContendedLockEvent extends TraceEvent {

    public NativeMonitorContendedLockEvent(long timestamp, long thread, long monitor, long stack) {
        super(timestamp, thread, 0, monitor, 0, stack, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.nativeMonitorContendedLock(this);
    }
}
