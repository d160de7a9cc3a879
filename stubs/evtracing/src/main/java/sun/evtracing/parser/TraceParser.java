/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.parser;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import sun.evtracing.processing.ProgressCallback;
import sun.evtracing.processing.TraceEventHandler;
import sun.evtracing.processing.TraceProcessor;

/**
 * Decodes the trace format of stubs/evtracing/README.md: a header (MAGIC, VERSION), then records of
 * a type byte and little-endian fields, each handed to the handler as it is decoded.
 */
public class TraceParser implements TraceProcessor {
    public static final int MAGIC = 0x43525445; // "ETRC"
    public static final int VERSION = 1;

    public static final int THREAD_NAME = 1, CLASS_INFO = 2, METHOD_INFO = 3, STACK_INFO = 4, OBJECT_INFO = 5;
    public static final int THREAD_START = 10, THREAD_EXIT = 11, VM_END = 12;
    public static final int MONITOR_INFLATE = 20, MONITOR_CONTENDED_ENTER = 21, MONITOR_CONTENDED_ENTERED = 22,
            MONITOR_CONTENDED_EXITED = 23, MONITOR_DEFLATE = 24;
    public static final int NATIVE_MONITOR_INFO = 30, NATIVE_MONITOR_CONTENDED_LOCK = 31,
            NATIVE_MONITOR_CONTENDED_LOCKED = 32, NATIVE_MONITOR_CONTENDED_UNLOCKED = 33, NATIVE_MONITOR_DESTROY = 34;
    public static final int THREAD_PARK_BEGIN = 40, THREAD_PARK_END = 41, THREAD_UNPARK = 42, THREAD_INTERRUPT = 43,
            GROUP = 44;
    public static final int MARKER = 50;

    private final TraceEventHandler handler;
    private final ProgressCallback events;
    private boolean headerRead;
    private boolean ended;

    /**
     * events, if not null, is told of each event decoded.
     */
    public TraceParser(TraceEventHandler handler, ProgressCallback events) {
        this.handler = handler;
        this.events = events;
    }

    @Override
    public void process(ByteBuffer buffer) throws IOException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            try {
                if (!headerRead) {
                    if (buffer.getInt() != MAGIC || buffer.getInt() != VERSION) {
                        throw new IOException("not a trace file of format version " + VERSION);
                    }
                    headerRead = true;
                } else {
                    record(buffer);
                }
            } catch (BufferUnderflowException e) {
                buffer.position(start); // incomplete record: wait for more input
                return;
            } catch (IllegalArgumentException e) {
                throw new IOException("malformed trace record at offset " + start + " of the buffer: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void finish() throws IOException {
        if (!ended) {
            throw new IOException("trace ends before its VM end event");
        }
    }

    private void record(ByteBuffer b) throws IOException {
        int type = b.get() & 0xff;
        if (ended) {
            throw new IllegalArgumentException("record after the VM end event");
        }
        switch (type) {
            case THREAD_NAME: {
                long id = b.getLong();
                handler.threadName(id, string(b));
                return;
            }
            case CLASS_INFO: {
                long id = b.getLong();
                long loader = b.getLong();
                handler.classInfo(id, loader, string(b));
                return;
            }
            case METHOD_INFO: {
                long id = b.getLong();
                long classId = b.getLong();
                String name = string(b);
                handler.methodInfo(id, classId, name, string(b));
                return;
            }
            case STACK_INFO: {
                long id = b.getLong();
                int count = b.getInt();
                if (count < 0 || count > b.remaining() / 13) {
                    // each frame takes 13 bytes: too many for what is left means the record is cut
                    throw count < 0 ? new IllegalArgumentException("negative frame count") : new BufferUnderflowException();
                }
                StackFrameKind[] kinds = new StackFrameKind[count];
                long[] methods = new long[count];
                int[] bcis = new int[count];
                for (int i = 0; i < count; i++) {
                    int kind = b.get();
                    if (kind < 0 || kind >= StackFrameKind.values().length) {
                        throw new IllegalArgumentException("unknown frame kind " + kind);
                    }
                    kinds[i] = StackFrameKind.values()[kind];
                    methods[i] = b.getLong();
                    bcis[i] = b.getInt();
                }
                handler.stackInfo(id, kinds, methods, bcis);
                return;
            }
            case OBJECT_INFO: {
                long id = b.getLong();
                long classId = b.getLong();
                handler.objectInfo(id, classId, b.getInt());
                return;
            }
            default:
                event(type, b).dispatch(handler);
                if (events != null) {
                    events.eventRead();
                }
        }
    }

    private TraceEvent event(int type, ByteBuffer b) {
        long ts = b.getLong();
        switch (type) {
            case THREAD_START: return new ThreadStartEvent(ts, b.getLong());
            case THREAD_EXIT: return new ThreadExitEvent(ts, b.getLong());
            case VM_END: ended = true; return new VMEndEvent(ts);
            case MONITOR_INFLATE: return new MonitorInflateEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case MONITOR_CONTENDED_ENTER: return new MonitorContendedEnterEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case MONITOR_CONTENDED_ENTERED: return new MonitorContendedEnteredEvent(ts, b.getLong(), b.getLong());
            case MONITOR_CONTENDED_EXITED: return new MonitorContendedExitedEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case MONITOR_DEFLATE: return new MonitorDeflateEvent(ts, b.getLong());
            case NATIVE_MONITOR_INFO: return new NativeMonitorInfoEvent(ts, b.getLong(), string(b));
            case NATIVE_MONITOR_CONTENDED_LOCK: return new NativeMonitorContendedLockEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case NATIVE_MONITOR_CONTENDED_LOCKED: return new NativeMonitorContendedLockedEvent(ts, b.getLong(), b.getLong());
            case NATIVE_MONITOR_CONTENDED_UNLOCKED: return new NativeMonitorContendedUnlockedEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case NATIVE_MONITOR_DESTROY: return new NativeMonitorDestroyEvent(ts, b.getLong());
            case THREAD_PARK_BEGIN: return new ThreadParkBeginEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case THREAD_PARK_END: return new ThreadParkEndEvent(ts, b.getLong());
            case THREAD_UNPARK: return new ThreadUnparkEvent(ts, b.getLong(), b.getLong(), b.getLong());
            case THREAD_INTERRUPT: return new ThreadInterruptEvent(ts, b.getLong(), b.getLong());
            case GROUP: return new GroupEvent(ts, b.getLong(), string(b));
            case MARKER: return new MarkerEvent(ts, string(b));
            default: throw new IllegalArgumentException("unknown record type " + type);
        }
    }

    private static String string(ByteBuffer b) {
        byte[] bytes = new byte[b.getShort() & 0xffff];
        b.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
