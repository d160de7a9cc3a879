/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A blocked thread acquired the native monitor.
 */
public class NativeMonitorContendedLockedEvent extends TraceEvent {

    public NativeMonitorContendedLockedEvent(long timestamp, long thread, long monitor) {
        super(timestamp, thread, 0, monitor, 0, 0, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.nativeMonitorContendedLocked(this);
    }
}
