/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * Names a VM-internal monitor.
 */
public class NativeMonitorInfoEvent extends TraceEvent {

    public NativeMonitorInfoEvent(long timestamp, long monitor, String name) {
        super(timestamp, 0, 0, monitor, 0, 0, name);
    }

    public String name() {
        return text;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.nativeMonitorInfo(this);
    }
}
