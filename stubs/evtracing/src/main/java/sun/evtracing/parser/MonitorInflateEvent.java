/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.TraceEventHandler;

/**
 * A Java monitor of an object became a full monitor, so contention on it is traced.
 */
public class MonitorInflateEvent extends TraceEvent {

    public MonitorInflateEvent(long timestamp, long thread, long monitor, long object) {
        super(timestamp, thread, 0, monitor, object, 0, null);
    }

    public JavaObject object() {
        return object;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.monitorInflate(this);
    }
}
