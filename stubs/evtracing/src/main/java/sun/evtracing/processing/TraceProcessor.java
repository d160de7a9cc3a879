/*
 * Stand-in for the missing sun.evtracing library (see stubs/evtracing/README.md): only the members
 * the concurrency visualizer calls.
 */
package sun.evtracing.processing;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes trace data that a reader hands it buffer by buffer.
 */
public interface TraceProcessor {
    /**
     * Decodes every complete record in the buffer and leaves its position at the first incomplete
     * one.
     */
    void process(ByteBuffer buffer) throws IOException;

    /**
     * The input has ended; throws if it ended inside a record or before the trace was complete.
     */
    void finish() throws IOException;
}
