/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A native monitor was destroyed; its id is free again.
 */
public class NativeMonitorDestroyEvent extends TraceEvent {

    public NativeMonitorDestroyEvent(long timestamp, long monitor) {
        super(timestamp, 0, 0, monitor, 0, 0, null);
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.nativeMonitorDestroy(this);
    }
}
