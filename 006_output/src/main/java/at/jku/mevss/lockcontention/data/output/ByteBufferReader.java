package at.jku.mevss.lockcontention.data.output;

import java.nio.ByteBuffer;

/**
 * Reads the fields of the contention format from a buffer, in the buffer's byte order
 * (ContentionDataFormat.BYTE_ORDER for this format). Reading past the end throws
 * BufferUnderflowException.
 */
public class ByteBufferReader {
    private final ByteBuffer buffer;

    public ByteBufferReader(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public boolean hasMore() {
        return buffer.hasRemaining();
    }

    public int peekUnsignedByte() {
        return buffer.get(buffer.position()) & 0xff;
    }

    public int readUnsignedByte() {
        return buffer.get() & 0xff;
    }

    public int readUnsignedShort() {
        return buffer.getShort() & 0xffff;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public byte[] readBytes(int count) {
        byte[] bytes = new byte[count];
        buffer.get(bytes);
        return bytes;
    }
}
