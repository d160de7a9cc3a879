/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

import sun.evtracing.processing.ProgressCallback;
import sun.evtracing.processing.TraceProcessor;

/**
 * Reads a trace channel in buffers and hands them to the processor. An input that starts with the
 * LZ4 frame magic number is decompressed first; progress counts the raw bytes.
 */
public class TraceDataChannelReader implements AutoCloseable {
    private static final int LZ4_FRAME_MAGIC = 0x184D2204;
    private static final int BUFFER_SIZE = 1 << 16;

    private final ReadableByteChannel channel;
    private final TraceProcessor processor;

    public TraceDataChannelReader(ReadableByteChannel channel, TraceProcessor processor) {
        this.channel = channel;
        this.processor = processor;
    }

    public void readToEnd(ProgressCallback callback) throws IOException {
        CountingReadableByteChannel counting = new CountingReadableByteChannel(channel);
        ReadableByteChannel input = counting;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        while (buffer.position() < 4 && counting.read(buffer) >= 0) {
            // the first bytes tell whether the input is compressed
        }
        if (buffer.position() >= 4 && buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) == LZ4_FRAME_MAGIC) {
            buffer.flip();
            ByteBuffer head = buffer;
            ReadableByteChannel raw = counting;
            input = Compression.createDecompressingChannel(new ReadableByteChannel() {
                public int read(ByteBuffer dst) throws IOException {
                    if (!head.hasRemaining()) {
                        return raw.read(dst);
                    }
                    int n = Math.min(head.remaining(), dst.remaining());
                    dst.put(head.array(), head.position(), n);
                    head.position(head.position() + n);
                    return n;
                }

                public boolean isOpen() {
                    return raw.isOpen();
                }

                public void close() throws IOException {
                    raw.close();
                }
            });
            buffer = ByteBuffer.allocate(BUFFER_SIZE);
        }
        boolean end = false;
        while (!end) {
            end = input.read(buffer) < 0;
            buffer.flip();
            processor.process(buffer);
            if (!buffer.hasRemaining() || buffer.position() > 0 || buffer.limit() < buffer.capacity()) {
                buffer.compact();
            } else {
                // one record larger than the buffer
                ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
                larger.put(buffer);
                buffer = larger;
            }
            if (callback != null) {
                callback.bufferRead();
                callback.totalInputBytesRead(counting.bytesRead());
            }
        }
        if (buffer.position() > 0) {
            throw new IOException("trace ends inside a record");
        }
        processor.finish();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
