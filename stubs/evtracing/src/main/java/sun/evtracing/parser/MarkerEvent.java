/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * A named point in time.
 */
public class MarkerEvent extends TraceEvent {

    public MarkerEvent(long timestamp, String label) {
        super(timestamp, 0, 0, 0, 0, 0, label);
    }

    public String label() {
        return text;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.marker(this);
    }
}
