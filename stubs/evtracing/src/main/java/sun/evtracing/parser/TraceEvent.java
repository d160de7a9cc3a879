/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.processing.TraceEventHandler;
import sun.evtracing.processing.statistics.metadata.JavaObject;

/**
 * An event of the trace. The parser fills in the ids of a record; TraceEventMetadataResolveHandler
 * resolves them into the metadata objects before the event is handed on.
 */
public abstract class TraceEvent {
    final long timestamp;
    final long threadId;
    final long otherThreadId;
    final long monitor;
    final long objectId;
    final long stackId;
    final String text;

    JavaThread thread;
    JavaThread otherThread;
    JavaObject object;
    JavaStack stack;

    TraceEvent(long timestamp, long threadId, long otherThreadId, long monitor, long objectId, long stackId, String text) {
        this.timestamp = timestamp;
        this.threadId = threadId;
        this.otherThreadId = otherThreadId;
        this.monitor = monitor;
        this.objectId = objectId;
        this.stackId = stackId;
        this.text = text;
    }

    public long timestamp() {
        return timestamp;
    }

    /**
     * The thread the event happened in, for the events that name one.
     */
    public JavaThread thread() {
        return thread;
    }

    /**
     * The monitor's id, for the monitor events.
     */
    public long monitor() {
        return monitor;
    }

    /**
     * The stack the event names, if any.
     */
    public JavaStack stack() {
        return stack;
    }

    /**
     * Resolves the ids the record carries; an id of 0 stands for none.
     */
    public void resolve(Resolver resolver) {
        thread = threadId == 0 ? null : resolver.thread(threadId);
        otherThread = otherThreadId == 0 ? null : resolver.thread(otherThreadId);
        object = objectId == 0 ? null : resolver.object(objectId);
        stack = stackId == 0 ? null : resolver.stack(stackId);
    }

    /**
     * Calls the handler's callback for this kind of event.
     */
    public abstract void dispatch(TraceEventHandler handler);

    public interface Resolver {
        JavaThread thread(long id);

        JavaObject object(long id);

        JavaStack stack(long id);
    }
}
