/*
 * Decodes a thread start record: type byte, eight-byte thread id and a length-prefixed name. The
 * public parse and parseReduced pass the plain thread-start codes to package-level overloads that
 * take the expected type code. MainThreadStartEvent reuses those overloads with its own codes
 * before reading its trailing timestamp.
 */
package at.jku.mevss.lockcontention.data.output.events;

import at.jku.mevss.lockcontention.data.output.ByteBufferReader;
import at.jku.mevss.lockcontention.data.output.Constants;

public class ThreadStartEvent {
    public static final int FLAG_IGNORE_NAME = 0x01;

    public final long threadId;
    public final int nameSize;
    public final byte[] name;

    public static ThreadStartEvent parse(ByteBufferReader reader) {
        return parse(reader, Constants.EventType.THREAD_START_EVENT);
    }

    static ThreadStartEvent parse(ByteBufferReader reader, int eventType) {
        int readType = reader.readUnsignedByte();
        // The expected code is compared only by this assert, so with assertions off any type byte
        // is accepted and consumed.
        assert readType == eventType;

        long threadId = reader.readLong();
        int nameSize = reader.readUnsignedShort();
        byte[] name = reader.readBytes(nameSize);

        return new ThreadStartEvent(threadId, nameSize, name);
    }

    public static ThreadStartEvent parseReduced(ByteBufferReader reader) {
        return parseReduced(reader, Constants.EventType.REDUCED_THREAD_START_EVENT);
    }

    static ThreadStartEvent parseReduced(ByteBufferReader reader, int eventType) {
        int readType = reader.readUnsignedByte();
        assert readType == eventType;

        int flags = reader.readUnsignedByte();

        long threadId = reader.readLong();
        int nameSize = Constants.Hidden.STRING_SIZE;
        byte[] name = Constants.Hidden.STRING;

        // Only the name can be omitted, and the thread id is always read. A hidden name is size 0
        // with the empty Hidden.STRING array.
        if ((flags & FLAG_IGNORE_NAME) == 0) {
            nameSize = reader.readUnsignedShort();
            name = reader.readBytes(nameSize);
        }

        return new ThreadStartEvent(threadId, nameSize, name);
    }

    protected ThreadStartEvent(long threadId, int nameSize, byte[] name) {
        this.threadId = threadId;
        this.nameSize = nameSize;
        this.name = name;
    }
}
