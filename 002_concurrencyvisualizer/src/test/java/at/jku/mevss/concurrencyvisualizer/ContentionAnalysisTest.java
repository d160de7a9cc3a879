/*
 * Runs ConStream input through the reading and filtering chain and checks the sums the aggregator,
 * the contention cache and the marker set end up with. analyse() wires reader, visualize handler,
 * negative-duration filter, time-span filter, cacher, group filter and aggregator, and returns a
 * Run. CallContextAndMatrixTest, AggregatorComparisonTest and TraceAnalysisTest reuse its config,
 * DEFAULT_GROUPS and, in part, analyse and channel. The expected values are worked from
 * ConStream.sample: 40 + 5 + 30 ms in Monitors and 20 ms in java.util.concurrent, 95 ms in all.
 */
package at.jku.mevss.concurrencyvisualizer;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.concurrencyvisualizer.contentiondata.io.ContentionChannelReader;
import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventVisualizeHandler;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.options.ClassNamesPanel;
import at.jku.mevss.concurrencyvisualizer.options.MethodBlacklistPanel;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.statistics.aggregator.AggregationConfiguration;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.ContentionCacher;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.aggregator.NegativeDurationContentionFilter;
import sun.evtracing.processing.statistics.aggregator.TimeSpanContentionFilter;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Contention files and streams read through the chain that MainViewTopComponent builds.
 */
public class ContentionAnalysisTest {
    /**
     * Time base for ConStream.sample; marker and contention times in these tests are offsets from
     * it.
     */
    public static final long BASE = 1_000_000_000L;
    /**
     * Includes Hidden, which reducedEventsFallIntoTheHiddenGroupAndSites expects to find as a
     * child of the root.
     */
    public static final EnumSet<Group> DEFAULT_GROUPS = EnumSet.of(Group.Monitors, Group.MonitorWaitReentry, Group.NativeMonitors,
            Group.NativeMonitorsWaitReentry, Group.JavaUtilConcurrent, Group.JavaUtilConcurrentConditionalWaiting, Group.Hidden);

    public static AggregationConfiguration config(boolean relative, double threshold) {
        // The default method blacklist turned into patterns with the same "<" and ">" arguments
        // that analyse uses for the class-name patterns.
        MethodFilter filter = new MethodFilter(AggregatorUtil.createPatterns(MethodBlacklistPanel.METHOD_BLACKLIST_DEFAULT, "<", ">"));
        // Only relative and threshold vary between tests. With true and 0.3,
        // relativeDurationFilterHidesSmallChildren sees children below that share folded into
        // "(hidden)".
        return new AggregationConfiguration(filter, false, relative, 0L, threshold);
    }

    /** the outcome of one analysis run: the aggregator, the cache, the markers and the unaccounted time */
    public static class Run {
        Aggregator agg;
        /**
         * Contentions that passed the negative-duration and time-span filters but not yet the
         * group filter, so they can be replayed with another group set.
         */
        public List<Contention> cached;
        java.util.Set<Marker> markers;
        /**
         * Contention time the group filter received for groups outside its accepted set.
         */
        long unaccounted;
    }

    public static Run analyse(ReadableByteChannel channel, List<DrillDown> drillDowns, EnumSet<Group> groups, long begin, long end,
                       AggregationConfiguration configuration) throws Exception {
        Run run = new Run();
        run.agg = AggregatorUtil.createAggregator(drillDowns, configuration);
        GroupContentionFilter groupFilter = new GroupContentionFilter(run.agg, groups);
        // The cacher sits behind the time filter but ahead of the group filter, so the cache keeps
        // every in-span contention whatever its group. That is what lets a replay with a different
        // group set work without rereading the stream.
        ContentionCacher cacher = new ContentionCacher(groupFilter);
        // Most tests pass -1 for both bounds and get every contention; the marker test passes a
        // real begin and loses the earlier one.
        NegativeDurationContentionFilter chain = new NegativeDurationContentionFilter(new TimeSpanContentionFilter(cacher, begin, end));
        ContentionEventVisualizeHandler handler = new ContentionEventVisualizeHandler(chain,
                AggregatorUtil.createPatterns(ClassNamesPanel.COND_WAIT_DEFAULT, "<", ">"));
        try (ContentionChannelReader reader = new ContentionChannelReader(channel, handler)) {
            // Null progress callback. try-with-resources closes the reader even when a malformed
            // stream throws, and the IOException reaches the caller, as truncatedStreamFails
            // relies on.
            reader.readToEnd(null);
        }
        // complete() runs only after the reader has drained the channel. The list holds one
        // Contention per contender, so sample() yields four.
        run.cached = cacher.complete();
        run.markers = handler.getMarkers();
        run.unaccounted = groupFilter.unaccountedContentionTime();
        return run;
    }

    public static ReadableByteChannel channel(byte[] bytes) {
        return Channels.newChannel(new ByteArrayInputStream(bytes));
    }

    /** child label → summed duration, labels as the drill-down outline shows them */
    static Map<String, Long> sums(Aggregator agg) {
        // Labels come from the same Visitor the outline uses, not from toString. Collectors.toMap
        // throws IllegalStateException if two children render to the same label.
        return agg.children().entrySet().stream().collect(Collectors.toMap(
                e -> agg.accept(new at.jku.mevss.concurrencyvisualizer.drilldownoutline.Visitor(false), e.getKey()).getName(),
                e -> e.getValue().statistic().getSum()));
    }

    @Test
    void contentionFileShowsGroupsThreadsAndMarkers() throws Exception {
        // GROUP then CONTENDING_THREAD: the first level splits the 95 ms by group, the second
        // splits each group by waiting thread.
        Run run = analyse(channel(ConStream.sample(BASE).bytes(false)), List.of(DrillDown.GROUP, DrillDown.CONTENDING_THREAD),
                DEFAULT_GROUPS, -1, -1, config(false, 0));

        assertEquals(95_000_000L, run.agg.statistic().getSum());
        // Monitors is 40 + 5 (at base+2,000) + 30 (at base+3,000) = 75 ms; java.util.concurrent is
        // the single 20 ms wait on monitor 101.
        assertEquals(Map.of("Monitors", 75_000_000L, "java.util.concurrent", 20_000_000L), sums(run.agg));
        Aggregator monitors = run.agg.children().get(Group.Monitors);
        assertEquals(Map.of("worker-2 (ID 3)", 40_000_000L, "main (ID 1)", 5_000_000L, "worker-1 (ID 2)", 30_000_000L),
                sums(monitors));
        // Two contenders in the first contention, plus one in each of the other two.
        assertEquals(4, run.cached.size());
        Marker start = run.markers.stream().filter(m -> m.label.equals("start")).findFirst().orElseThrow();
        // The marker sits at base + 1,000, less the main thread's start time of base.
        assertEquals(1_000L, start.timeUntilMarker);
    }

    @Test
    void compressedStreamReadsTheSame() throws Exception {
        // The compressed bytes differ only after the 12-byte header, so equal sums show that the
        // LZ4 path decodes the same events.
        Run run = analyse(channel(ConStream.sample(BASE).bytes(true)), List.of(DrillDown.GROUP), DEFAULT_GROUPS, -1, -1, config(false, 0));
        assertEquals(Map.of("Monitors", 75_000_000L, "java.util.concurrent", 20_000_000L), sums(run.agg));
    }

    @Test
    void sitesAndMethodsSkipBlacklistedFramesAndLockSitesDropTheTopFrames() throws Exception {
        Run run = analyse(channel(ConStream.sample(BASE).bytes(false)),
                List.of(DrillDown.CONTENDING_METHOD, DrillDown.OWNER_SITE), DEFAULT_GROUPS, -1, -1, config(false, 0));
        // ReentrantLock.lock is blacklisted, so main's wait counts for Main.main
        Map<Object, Aggregator> methods = run.agg.children();
        // The 5 ms at base+2,000 and the 20 ms at base+4,000, both on stack 11 (lock over main).
        assertEquals(25_000_000L, methods.entrySet().stream().filter(e -> ((JavaMethod) e.getKey()).name().equals("main"))
                .findFirst().orElseThrow().getValue().statistic().getSum());
        // 40 + 30 ms in Counter.increment, from two separate stacks objects grouped by content
        Aggregator increment = methods.entrySet().stream().filter(e -> ((JavaMethod) e.getKey()).name().equals("increment"))
                .findFirst().orElseThrow().getValue();
        assertEquals(70_000_000L, increment.statistic().getSum());
        // the JUC owner locked at depth 1: its lock site keeps Worker.run only
        Aggregator mainWait = methods.entrySet().stream().filter(e -> ((JavaMethod) e.getKey()).name().equals("main"))
                .findFirst().orElseThrow().getValue();
        assertTrue(sums(mainWait).containsKey("Worker.run()"), sums(mainWait).toString());
    }

    @Test
    void reducedEventsFallIntoTheHiddenGroupAndSites() throws Exception {
        // Appended after sample(), so this stream holds five contentions; the extra one is thread
        // 3 waiting 7 ms on monitor 100, owned by thread 2.
        byte[] bytes = ConStream.sample(BASE).reducedContention(BASE + 5_000, 100, 2, 3, 10, 7_000_000).bytes(false);
        Run run = analyse(channel(bytes), List.of(DrillDown.GROUP, DrillDown.OWNER_SITE), DEFAULT_GROUPS, -1, -1, config(false, 0));
        Aggregator hidden = run.agg.children().get(Group.Hidden);
        assertEquals(7_000_000L, hidden.statistic().getSum());
        // The owner-site level under Hidden has one "(hidden)" child that carries all 7 ms.
        assertEquals(Map.of("(hidden)", 7_000_000L), sums(hidden));
    }

    @Test
    void markersCutTheTimeSpanAndGroupChangesReplayTheCache() throws Exception {
        // Begin at base + 2,500 drops the first contention (40 + 5 ms) and keeps the ones at
        // base+3,000 and base+4,000.
        Run run = analyse(channel(ConStream.sample(BASE).bytes(false)), List.of(DrillDown.GROUP), DEFAULT_GROUPS,
                BASE + 2_500, -1, config(false, 0));
        assertEquals(Map.of("Monitors", 30_000_000L, "java.util.concurrent", 20_000_000L), sums(run.agg));

        Aggregator replayed = AggregatorUtil.createAggregator(List.of(DrillDown.CONTENDING_THREAD), config(false, 0));
        GroupContentionFilter onlyJuc = new GroupContentionFilter(replayed, EnumSet.of(Group.JavaUtilConcurrent));
        int[] last = new int[2];
        // Replays the two cached contentions. The 30 ms Monitors one fails the group filter and
        // counts as unaccounted; the 20 ms JUC one goes to main. The callback's last call reports
        // 2 of 2.
        ContentionCacher.replay(run.cached, onlyJuc, (progress, outOf) -> { last[0] = progress; last[1] = outOf; });
        assertEquals(Map.of("main (ID 1)", 20_000_000L), sums(replayed));
        assertEquals(30_000_000L, onlyJuc.unaccountedContentionTime());
        assertArrayEquals(new int[] {2, 2}, last);
    }

    @Test
    void relativeDurationFilterHidesSmallChildren() throws Exception {
        Run run = analyse(channel(ConStream.sample(BASE).bytes(false)), List.of(DrillDown.CONTENDING_THREAD), DEFAULT_GROUPS,
                -1, -1, config(true, 0.3));
        // 30 % of 95 ms is 28.5 ms: worker-1 (30) and worker-2 (40) stay, main (25) goes below it
        assertEquals(Map.of("worker-2 (ID 3)", 40_000_000L, "worker-1 (ID 2)", 30_000_000L, "(hidden)", 25_000_000L), sums(run.agg));
        // The folded children sit under the JavaThread.HIDDEN key, which the Visitor renders as
        // "(hidden)".
        assertTrue(run.agg.children().containsKey(JavaThread.HIDDEN));
    }

    @Test
    void socketStreamEndsInTheFinalViewAndSnapshotsAreIndependent() throws Exception {
        byte[] bytes = ConStream.sample(BASE).bytes(false);
        // Port 0 lets the system pick a free loopback port; the writer connects to whatever
        // address was bound.
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            Thread writer = new Thread(() -> {
                // Closing the client after its write ends the stream, which is what lets readToEnd
                // return on the server side.
                try (SocketChannel client = SocketChannel.open(server.getLocalAddress())) {
                    client.write(ByteBuffer.wrap(bytes));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            writer.start();
            // accept() blocks until the writer connects. Relative mode with 0.5 only reshapes the
            // children and leaves the 95 ms root sum alone.
            Run run = analyse(server.accept(), List.of(DrillDown.GROUP), DEFAULT_GROUPS, -1, -1, config(true, 0.5));
            writer.join();
            assertEquals(95_000_000L, run.agg.statistic().getSum());

            // The clone is merged as a snapshot. Submitting the four cached contentions again
            // doubles the live aggregator to 190 ms while the snapshot stays at 95, so the two
            // share no sums.
            Aggregator snapshot = run.agg.clone();
            snapshot.merge();
            run.cached.forEach(run.agg::submit);
            assertEquals(95_000_000L, snapshot.statistic().getSum());
            assertEquals(190_000_000L, run.agg.statistic().getSum());
        }
    }

    @Test
    void truncatedStreamFails() throws Exception {
        byte[] bytes = ConStream.sample(BASE).bytes(false);
        // Losing the last 3 bytes cuts the duration field of the final contention short, and the
        // reader raises IOException instead of stopping quietly.
        byte[] cut = java.util.Arrays.copyOf(bytes, bytes.length - 3);
        assertThrows(java.io.IOException.class, () -> analyse(channel(cut), List.of(DrillDown.GROUP), DEFAULT_GROUPS, -1, -1, config(false, 0)));
    }
}
