/*
 * Reads a main-thread start record: a thread start record (type byte, thread id, name) under its
 * own type code, followed by an eight-byte timestamp.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class MainThreadStartEvent extends ThreadStartEvent {
    public final long timestamp;

    public static MainThreadStartEvent parse(ByteBufferReader reader) {
        // The shared ThreadStartEvent reader consumes everything up to the end of the name, so the
        // timestamp must be read afterwards, and the base fields are then copied into the
        // subclass.
        ThreadStartEvent event = parse(reader, Constants.EventType.MAIN_THREAD_START_EVENT);

        long timestamp = reader.readLong();

        return new MainThreadStartEvent(event.threadId, event.nameSize, event.name, timestamp);
    }

    public static MainThreadStartEvent parseReduced(ByteBufferReader reader) {
        ThreadStartEvent event = parseReduced(reader, Constants.EventType.REDUCED_MAIN_THREAD_START_EVENT);

        long timestamp = reader.readLong();

        return new MainThreadStartEvent(event.threadId, event.nameSize, event.name, timestamp);
    }

    private MainThreadStartEvent(long threadId, int nameSize, byte[] name, long timestamp) {
        super(threadId, nameSize, name);
        this.timestamp = timestamp;
    }
}
