/*
 * Writes a binary trace for tests: an 8-byte header (magic, version 1), then records, each a type
 * byte followed by little-endian fields, all into a 64 KiB buffer. The class, method, stack and
 * object helpers encode their own extra fields, while record() and named() cover every other type.
 * sample() builds the scene that TraceAnalysisTest checks.
 */
package at.jku.mevss.concurrencyvisualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Test helper: writes a trace (.trc) in the format of stubs/evtracing/README.md.
 */
public class TraceStream {
    /**
     * The header is written at construction, so every stream starts with it even if no record
     * follows.
     */
    private final ByteBuffer out = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN).putInt(0x43525445).putInt(1);

    public TraceStream record(int type, long... fields) {
        out.put((byte) type);
        for (long f : fields) {
            out.putLong(f);
        }
        return this;
    }

    /**
     * The long fields come first, then a 16-bit UTF-8 byte length and the bytes.
     */
    public TraceStream named(int type, String text, long... fields) {
        record(type, fields);
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.putShort((short) b.length).put(b);
        return this;
    }

    public TraceStream clazz(long id, String name) {
        // Type 2 record: id, a 0 field, then the name.
        return named(2, name, id, 0);
    }

    public TraceStream method(long id, long clazz, String name) {
        named(3, name, id, clazz);
        // Every method gets the fixed descriptor "()V" as a second length-prefixed string.
        out.putShort((short) 3).put("()V".getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public TraceStream stack(long id, long... methods) {
        out.put((byte) 4).putLong(id).putInt(methods.length);
        for (long m : methods) {
            // Each frame is a 0 byte, the method id and an int 0.
            out.put((byte) 0).putLong(m).putInt(0);
        }
        return this;
    }

    public TraceStream object(long id, long clazz, int hash) {
        record(5, id, clazz);
        out.putInt(hash);
        return this;
    }

    public byte[] bytes() {
        // Copies only the bytes written so far; further records can still be added.
        return Arrays.copyOf(out.array(), out.position());
    }

    /**
     * Worker 2 holds monitor 77 (an Object) that worker 3 waits for from 10 to 50 ms; worker 2
     * parks on a latch (written out of order) from 100 to 130 ms, until worker 3 unparks it.
     */
    public static TraceStream sample() {
        long ms = 1_000_000;
        // Analysing this trace gives 40 ms under Monitors, 30 ms under java.util.concurrent and
        // the marker "start" at 5 ms.
        return new TraceStream()
                .named(1, "worker-1", 2).named(1, "worker-2", 3)
                .clazz(1, "com/example/Counter").clazz(2, "java/util/concurrent/CountDownLatch$Sync").clazz(3, "java/lang/Object")
                .method(1, 1, "increment").method(2, 1, "await")
                .stack(1, 1).stack(2, 2, 1)
                .object(1, 3, 0x1b6d3586).object(2, 2, 0x4554617c)
                .record(10, 0, 2).record(10, ms, 3)
                .named(50, "start", 5 * ms)
                .record(20, 6 * ms, 2, 77, 1)
                .record(21, 10 * ms, 3, 77, 1)
                .record(23, 50 * ms, 2, 77, 1)
                .record(22, 50 * ms, 3, 77)
                .record(42, 129 * ms, 3, 2, 1)
                .record(40, 100 * ms, 2, 2, 2)
                .record(41, 130 * ms, 2)
                .record(24, 200 * ms, 77)
                .record(11, 300 * ms, 2).record(11, 300 * ms, 3)
                .record(12, 400 * ms);
    }
}
