/*
 * Reads binary traces from TraceStream through the parser, metadata resolution and reordering into
 * the visualize handler and a group, contending-thread, owner-thread aggregator, with no cache. It
 * checks monitor and park contentions with their owners, reclassification by a cond-wait class
 * pattern, LZ4 input, the progress byte count and the IOExceptions on cut or inconsistent input.
 * analyse() leaves its handler and the last byte count in fields, so tests can read markers and
 * progress after it returns.
 */
package at.jku.mevss.concurrencyvisualizer.handler;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.concurrencyvisualizer.ContentionAnalysisTest;
import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.TraceStream;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import net.jpountz.lz4.LZ4FrameOutputStream;
import org.junit.jupiter.api.Test;
import sun.evtracing.parser.TraceParser;
import sun.evtracing.processing.ProgressCallback;
import sun.evtracing.processing.TraceEventMetadataResolveHandler;
import sun.evtracing.processing.TraceEventReorderHandler;
import sun.evtracing.processing.io.TraceDataChannelReader;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.aggregator.NegativeDurationContentionFilter;
import sun.evtracing.processing.statistics.aggregator.TimeSpanContentionFilter;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Trace files read the way MainViewTopComponent and AggregatorComparison read them.
 */
class TraceAnalysisTest {

    /**
     * Replaced by each analyse() call and read afterwards for markers.
     */
    private TraceEventVisualizeHandler handler;
    /**
     * Last total reported by the progress callback.
     */
    private long bytesRead;

    private Aggregator analyse(byte[] trace, Pattern[] condWait) throws Exception {
        Aggregator agg = AggregatorUtil.createAggregator(List.of(DrillDown.GROUP, DrillDown.CONTENDING_THREAD, DrillDown.OWNER_THREAD),
                ContentionAnalysisTest.config(false, 0));
        // Time span -1, -1 and DEFAULT_GROUPS as in ContentionAnalysisTest; condWait lists the
        // classes whose parks count as conditional waiting.
        handler = new TraceEventVisualizeHandler(new NegativeDurationContentionFilter(new TimeSpanContentionFilter(
                new GroupContentionFilter(agg, ContentionAnalysisTest.DEFAULT_GROUPS), -1, -1)), condWait);
        // Metadata resolution wraps the reorder handler, which wraps the visualize handler, so
        // every event passes them in that order; the parser's second argument is null.
        TraceParser parser = new TraceParser(new TraceEventMetadataResolveHandler(new TraceEventReorderHandler(handler)), null);
        try (TraceDataChannelReader reader = new TraceDataChannelReader(Channels.newChannel(new ByteArrayInputStream(trace)), parser)) {
            reader.readToEnd(new ProgressCallback() {
                public void totalInputBytesRead(long n) { bytesRead = n; }
                public void bufferRead() { }
                public void eventRead() { }
            });
        }
        return agg;
    }

    /**
     * Descends one child per key, taking an exact key match or a toString that starts with the key
     * and a space. A missing step throws an AssertionError that names the key.
     */
    private static long sum(Aggregator agg, Object... path) {
        for (Object key : path) {
            agg = agg.children().entrySet().stream()
                    .filter(e -> e.getKey().equals(key) || e.getKey().toString().startsWith(key + " "))
                    .findFirst().orElseThrow(() -> new AssertionError("no " + key)).getValue();
        }
        return agg.statistic().getSum();
    }

    @Test
    void monitorAndParkContentionsWithTheirOwners() throws Exception {
        byte[] trace = TraceStream.sample().bytes();
        Aggregator agg = analyse(trace, new Pattern[0]);

        // The 40 ms monitor wait plus the 30 ms park.
        assertEquals(70_000_000L, agg.statistic().getSum());
        // Thread 3 (worker-2) waited on monitor 77, held by thread 2 (worker-1).
        assertEquals(40_000_000L, sum(agg, Group.Monitors, "worker-2", "worker-1"));
        // The park runs the other way round: worker-1 waits and worker-2 is the owner.
        assertEquals(30_000_000L, sum(agg, Group.JavaUtilConcurrent, "worker-1", "worker-2"));
        // The whole input, header included, was consumed.
        assertEquals(trace.length, bytesRead);
        Marker start = handler.getMarkers().stream().filter(m -> m.label.equals("start")).findFirst().orElseThrow();
        // The marker was written at 5 ms.
        assertEquals(5_000_000L, start.timeUntilMarker);
    }

    @Test
    void condWaitPatternReclassifiesAPark() throws Exception {
        // The pattern uses the dotted class name, while the trace stores the name with slashes.
        Aggregator agg = analyse(TraceStream.sample().bytes(), new Pattern[] {Pattern.compile("java\\.util\\.concurrent\\.CountDownLatch\\$Sync")});
        assertEquals(30_000_000L, sum(agg, Group.JavaUtilConcurrentConditionalWaiting));
        // The whole 30 ms park moves, leaving no JavaUtilConcurrent child.
        assertFalse(agg.children().containsKey(Group.JavaUtilConcurrent));
    }

    @Test
    void compressedTraceReadsTheSame() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Unlike ConStream, the header is compressed too: the entire trace goes into one LZ4
        // frame.
        try (LZ4FrameOutputStream lz4 = new LZ4FrameOutputStream(out)) {
            lz4.write(TraceStream.sample().bytes());
        }
        // A null pattern array is accepted here and acts as no cond-wait classes.
        Aggregator agg = analyse(out.toByteArray(), null);
        assertEquals(40_000_000L, sum(agg, Group.Monitors));
        assertEquals(30_000_000L, sum(agg, Group.JavaUtilConcurrent));
    }

    @Test
    void truncatedOrMalformedTraceFails() {
        byte[] trace = TraceStream.sample().bytes();
        // Dropping 4 bytes ends the input inside the last record, and the message says so.
        IOException cut = assertThrows(IOException.class, () -> analyse(Arrays.copyOf(trace, trace.length - 4), null));
        assertTrue(cut.getMessage().contains("inside a record"), cut.getMessage());
        // Dropping 9 bytes fails as well.
        assertThrows(IOException.class, () -> analyse(Arrays.copyOf(trace, trace.length - 9), null));
        // Stack id 99 was never written, so analysing this trace must fail with IOException.
        byte[] unknownStack = new TraceStream().record(10, 0, 2).record(21, 1, 2, 77, 99).record(12, 2).bytes();
        assertThrows(IOException.class, () -> analyse(unknownStack, null));
    }
}
