/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * The owner released a contended Java monitor; the stack is where it had locked it.
 */
public class MonitorContendedExitedEvent extends TraceEvent {

    public MonitorContendedExitedEvent(long timestamp, long thread, long monitor, long stack) {
        super(timestamp, thread, 0, monitor, 0, stack, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.monitorContendedExited(this);
    }
}
