/*
 * Builds an in-memory contention stream for tests. Each fluent call appends one tagged event to a
 * single little-endian buffer, in call order. bytes() then wraps everything written so far into a
 * plain header and one length-prefixed chunk, which it LZ4-frames when asked. Nothing is checked:
 * ids, group bytes and counts are written as given. sample() builds the small scene that the
 * analysis tests assert against.
 */
package at.jku.mevss.concurrencyvisualizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import net.jpountz.lz4.LZ4FrameOutputStream;

/**
 * Test helper: writes a contention stream (.con) event by event, one chunk in all.
 */
public class ConStream {
    /**
     * The buffer is a fixed 65,536 bytes, and a put past its end throws BufferOverflowException,
     * so all events of one stream must fit. Every multi-byte field is little-endian.
     */
    private final ByteBuffer events = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

    public ConStream mainThread(long id, String name, long timestamp) {
        // Tag 2 event: thread id, name, then a timestamp. sample() passes its time base here, and
        // marker offsets are measured from it.
        events.put((byte) 2).putLong(id);
        string(name);
        events.putLong(timestamp);
        return this;
    }

    public ConStream thread(long id, String name) {
        events.put((byte) 1).putLong(id);
        string(name);
        return this;
    }

    public ConStream monitor(long id, int hash, String classSignature) {
        events.put((byte) 3).putLong(id).putInt(hash);
        string(classSignature);
        return this;
    }

    /** frames as {name, descriptor, class signature}, top first */
    public ConStream stack(long id, String[]... frames) {
        // The frame count is an int; each frame is then a constant long 1 followed by the name,
        // descriptor and class signature strings.
        events.put((byte) 4).putLong(id).putInt(frames.length);
        for (String[] f : frames) {
            events.putLong(1);
            string(f[0]);
            string(f[1]);
            string(f[2]);
        }
        return this;
    }

    /** contenders as {thread, stack, duration} */
    public ConStream contention(long timestamp, int group, long object, long owner, long fullStack, int depth, long[]... contenders) {
        // The group is cut to one byte. The contender count goes out as a long although the
        // varargs length is an int. Each contender is then three longs: thread id, stack id,
        // duration.
        events.put((byte) 0).putLong(timestamp).put((byte) group).putLong(object).putLong(owner).putLong(fullStack)
                .putInt(depth).putLong(contenders.length);
        for (long[] c : contenders) {
            events.putLong(c[0]).putLong(c[1]).putLong(c[2]);
        }
        return this;
    }

    /** a reduced contention that leaves out the group, the full stack and its depth */
    public ConStream reducedContention(long timestamp, long object, long owner, long thread, long stack, long duration) {
        // Tag 100 and a fixed 0x19 byte, then a single contender written inline in place of a
        // counted list.
        events.put((byte) 100).put((byte) 0x19).putLong(timestamp).putLong(object).putLong(owner).putLong(thread)
                .putLong(stack).putLong(duration);
        return this;
    }

    public ConStream marker(long timestamp, String name) {
        events.put((byte) 5).putLong(timestamp);
        string(name);
        return this;
    }

    private void string(String s) {
        // The prefix is the UTF-8 byte count stored in 16 bits, not the char count, so a non-ASCII
        // name takes more bytes than it has chars.
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        events.putShort((short) b.length).put(b);
    }

    public byte[] bytes(boolean compressed) throws IOException {
        // The 12-byte header (magic, 3, compression flag) is always written plain; only the chunk
        // after it is compressed.
        ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(0x0cdfc0de).putInt(3).putInt(compressed ? 1 : 0);
        // The chunk is the event byte count followed by exactly position() bytes of the backing
        // array. The buffer is never flipped, so bytes() can be called again and events can still
        // be appended afterwards.
        ByteBuffer chunk = ByteBuffer.allocate(4 + events.position()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(events.position()).put(events.array(), 0, events.position());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.array());
        if (compressed) {
            // Closing the LZ4 stream finishes the frame before toByteArray reads the output.
            try (LZ4FrameOutputStream lz4 = new LZ4FrameOutputStream(out)) {
                lz4.write(chunk.array());
            }
        } else {
            out.write(chunk.array());
        }
        return out.toByteArray();
    }

    /** two workers contend on one Object monitor; main waits on a ReentrantLock held by worker 2 */
    public static ConStream sample(long base) {
        String[] counter = {"increment", "()V", "Lcom/example/Counter;"};
        String[] run = {"run", "()V", "Lcom/example/Worker;"};
        String[] lock = {"lock", "()V", "Ljava/util/concurrent/locks/ReentrantLock;"};
        String[] main = {"main", "([Ljava/lang/String;)V", "Lcom/example/Main;"};
        // At base+2,000 on monitor 100 (owner 2), thread 3 waits 40,000,000 and main waits
        // 5,000,000. At base+3,000 (owner 3), thread 2 waits 30,000,000. At base+4,000, group 2 on
        // monitor 101 at depth 1, main waits 20,000,000. That makes four contenders and 95,000,000
        // in all, 75,000,000 of it in group 1.
        return new ConStream().mainThread(1, "main", base).thread(2, "worker-1").thread(3, "worker-2")
                .monitor(100, 0x1b6d3586, "Ljava/lang/Object;")
                .monitor(101, 0x4554617c, "Ljava/util/concurrent/locks/ReentrantLock$NonfairSync;")
                .stack(10, counter, run).stack(11, lock, main)
                .marker(base + 1_000, "start")
                .contention(base + 2_000, 1, 100, 2, 10, 0, new long[] {3, 10, 40_000_000}, new long[] {1, 11, 5_000_000})
                .contention(base + 3_000, 1, 100, 3, 10, 0, new long[] {2, 10, 30_000_000})
                .contention(base + 4_000, 2, 101, 3, 10, 1, new long[] {1, 11, 20_000_000});
    }
}
