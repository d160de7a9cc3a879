/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.processing.TraceEventHandler;

/**
 * Puts the thread's current park into a group (a Group constant's name), instead of the one its blocker gives.
 */
public class GroupEvent extends TraceEvent {

    public GroupEvent(long timestamp, long thread, String group) {
        super(timestamp, thread, 0, 0, 0, 0, group);
    }

    public String group() {
        return text;
    }

    @Override
    public void dispatch(TraceEventHandler handler) {
        handler.group(this);
    }
}
