/*
 * Reads several contention or trace files, one aggregator per file, and scores each pair of
 * aggregators by how much of their weight lands on matching keys. Each file's events pass through
 * a negative-duration filter, then a time-span filter, then a group filter, before they reach that
 * file's aggregator. getMarkers runs the same read on the result of clone() to collect markers,
 * while compare fills the given aggregators and then scores the pairs. Byte progress and pair
 * results go to the optional Callback. processedBytes is shared by both passes: it is reset at the
 * start of each pass and advanced after each file, so total progress carries on from one file to
 * the next.
 */
package at.jku.mevss.concurrencyvisualizer.comparison;

import at.jku.mevss.concurrencyvisualizer.contentiondata.io.ContentionChannelReader;
import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventHandler;
import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventVisualizeHandler;
import at.jku.mevss.concurrencyvisualizer.handler.TraceEventVisualizeHandler;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.marker.MarkerSupport;
import at.jku.mevss.concurrencyvisualizer.util.DeepEqualityChecker;
import at.jku.mevss.concurrencyvisualizer.util.InputFileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import sun.evtracing.parser.TraceParser;
import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaThread;
import sun.evtracing.parser.metadata.MethodFilter;
import sun.evtracing.processing.ProgressCallback;
import sun.evtracing.processing.TraceEventHandler;
import sun.evtracing.processing.TraceEventMetadataResolveHandler;
import sun.evtracing.processing.TraceEventReorderHandler;
import sun.evtracing.processing.TraceProcessor;
import sun.evtracing.processing.io.TraceDataChannelReader;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.AggregatorVisitor;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.aggregator.NegativeDurationContentionFilter;
import sun.evtracing.processing.statistics.aggregator.TimeSpanContentionFilter;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaClassStack;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

public class AggregatorComparison {

    /**
     * The visitor holds no state, so one instance serves every key lookup in getOverlap.
     */
    private final Visitor visitor = new Visitor();

    /**
     * aggs, files and timeSpanBeginMarkers are index-aligned, and entry i of each belongs to the
     * same input; condWait is shared by all files.
     */
    private final Aggregator[] aggs;
    private final File[] files;
    private final Marker[] timeSpanBeginMarkers;
    private final Pattern[] condWait;
    private final EnumSet<Group> groupSelection;
    /**
     * This is the denominator for total progress, and it is fixed when the object is built.
     */
    private final long totalBytesAllFiles;
    private long processedBytes = 0L;

    public AggregatorComparison(Aggregator[] aggs, File[] files, Marker[] timeSpanBeginMarkers, Pattern[] condWait, final EnumSet<Group> groupSelection) throws IOException {
        // condWait is not part of this length check because it is not indexed per file.
        assert aggs.length == files.length && files.length == timeSpanBeginMarkers.length;
        this.aggs = aggs;
        this.files = files;
        this.timeSpanBeginMarkers = timeSpanBeginMarkers;
        this.condWait = condWait;
        this.groupSelection = groupSelection;
        long totalBytes = 0;
        for (File file : files) {
            // Each file is opened here only to read its size, and try-with-resources closes it
            // right away.
            try (SeekableByteChannel channel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {
                totalBytes += channel.size();
            }
        }
        totalBytesAllFiles = totalBytes;
    }

    /**
     * The span begin passed is -1 rather than a marker timestamp, so this pass does not depend on
     * timeSpanBeginMarkers.
     */
    public Map<File, Set<Marker>> getMarkers(Callback callback) throws Exception {
        processedBytes = 0L;
        Map<File, Set<Marker>> markers = new HashMap<>();
        for (int i = 0; i < files.length; i++)
            markers.put(files[i], read(aggs[i].clone(), files[i], callback, -1));
        // Files that compare equal share one map key, so the later file's markers replace the
        // earlier one's.
        return Collections.unmodifiableMap(markers);
    }

    /**
     * Each timeSpanBeginMarkers entry is dereferenced here, so none may be null; the overlap is
     * computed even when callback is null.
     */
    public void compare(Callback callback) throws Exception {
        processedBytes = 0L;
        for (int i = 0; i < files.length; i++)
            read(aggs[i], files[i], callback, timeSpanBeginMarkers[i].timestamp);
        for (int i = 0; i < files.length; i++) {
            // Each unordered pair is visited once, so 3 files give (0,1), (0,2) and (1,2).
            for (int j = i + 1; j < files.length; j++) {
                final double overlap = getOverlap(aggs[i], aggs[j]);
                if (callback != null)
                    callback.newComparisonResult(aggs[i], files[i], aggs[j], files[j], overlap);
            }
        }
    }

    private Set<Marker> read(final Aggregator agg, final File file, final Callback callback, final long timeSpanBegin) throws Exception {
        SeekableByteChannel channel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ);
        final long totalBytesSingleFile = channel.size();
        // The wrapping order decides the filter order: negativeFilter sees each event first and
        // agg sees it last.
        final GroupContentionFilter groupFilter = new GroupContentionFilter(agg, groupSelection);
        final TimeSpanContentionFilter markerFilter = new TimeSpanContentionFilter(groupFilter, timeSpanBegin, -1L);
        final NegativeDurationContentionFilter negativeFilter = new NegativeDurationContentionFilter(markerFilter);
        final MarkerSupport markerSupport;
        // InputFileUtil.isContentionFile chooses between the contention reader and the trace
        // parser chain.
        if (InputFileUtil.isContentionFile(file)) {
            final ContentionEventVisualizeHandler visualizeHandler = new ContentionEventVisualizeHandler(negativeFilter, condWait);
            // The handler is also kept as MarkerSupport so that its markers can be returned once
            // reading ends.
            markerSupport = visualizeHandler;
            ContentionEventHandler handler = visualizeHandler;
            try (ContentionChannelReader reader = new ContentionChannelReader(channel, handler)) {
                reader.readToEnd(bytesRead -> {
                    if (callback != null) {
                        callback.singleProgressChanged(bytesRead, totalBytesSingleFile);
                        // Total progress adds the bytes of files already finished; for example,
                        // with a finished 100-byte file and 30 bytes read from the next, this
                        // reports 130.
                        callback.totalProgressChanged(processedBytes + bytesRead, totalBytesAllFiles);
                    }
                });
            }
        } else {
            final TraceEventVisualizeHandler visualizeHandler = new TraceEventVisualizeHandler(negativeFilter, condWait);
            markerSupport = visualizeHandler;
            TraceEventHandler handler = visualizeHandler;
            // Each wrap sits outside the previous handler, so events go from metadata resolution
            // to reordering and then to the visualize handler.
            handler = new TraceEventReorderHandler(handler);
            handler = new TraceEventMetadataResolveHandler(handler);
            TraceProcessor processor = new TraceParser(handler, null);
            try (TraceDataChannelReader reader = new TraceDataChannelReader(channel, processor)) {
                reader.readToEnd(new ProgressCallback() {

                    @Override
                    public void totalInputBytesRead(long bytesRead) {
                        if (callback != null) {
                            callback.singleProgressChanged(bytesRead, totalBytesSingleFile);
                            callback.totalProgressChanged(processedBytes + bytesRead, totalBytesAllFiles);
                        }
                    }

                    // Only byte counts feed progress, so the buffer and event notifications do
                    // nothing.
                    @Override
                    public void bufferRead() {
                    }

                    @Override
                    public void eventRead() {
                    }
                });
            }
        }
        // Adding the full file size after reading means the next file's total progress starts at
        // this offset.
        processedBytes += totalBytesSingleFile;
        return markerSupport.getMarkers();
    }

    private double getOverlap(Aggregator agg1, Aggregator agg2) {
        // The root sums are fixed here and passed down the whole recursion, so each relative
        // weight is a share of the entire aggregator, not of its parent.
        return getOverlap(agg1, agg2, agg1.statistic().getSum(), agg2.statistic().getSum());
    }

    // Sums, over matching leaf entries, the smaller of the two relative weights.
    private double getOverlap(Aggregator agg1, Aggregator agg2, long totalWeight1, long totalWeight2) {
        // Example: a leaf that holds 60 of 100 in agg1 and 10 of 50 in agg2 adds min(0.6, 0.2) =
        // 0.2. If a total is 0, 0.0/0.0 gives NaN, and that NaN then carries through the sum.
        double overlap = 0.0d;
        // Keys are resolved through the visitor for every pairing, so the cost grows with the
        // product of the two child counts at each level.
        for (Map.Entry<?, Aggregator> entry1 : agg1.children().entrySet()) {
            final Object item1 = agg1.accept(visitor, entry1.getKey());
            final Aggregator a1 = entry1.getValue();
            for (Map.Entry<?, Aggregator> entry2 : agg2.children().entrySet()) {
                final Object item2 = agg2.accept(visitor, entry2.getKey());
                final Aggregator a2 = entry2.getValue();
                // The loop stops at the first matching entry in agg2, so later equal keys in agg2
                // are ignored.
                if (areEqual(item1, item2)) {
                    // Only a1 is tested for being a leaf; matched nodes are expected to be at the
                    // same depth, and the assertion checks a2.
                    if (a1.children().isEmpty()) {
                        assert a2.children().isEmpty();
                        long weight1 = a1.statistic().getSum();
                        long weight2 = a2.statistic().getSum();
                        double relativeWeight1 = (double) weight1 / (double) totalWeight1;
                        double relativeWeight2 = (double) weight2 / (double) totalWeight2;
                        overlap += Math.min(relativeWeight1, relativeWeight2);
                        break;
                    } else {
                        overlap += getOverlap(a1, a2, totalWeight1, totalWeight2);
                        break;
                    }
                }
            }
        }
        return overlap;
    }

    /**
     * Stacks match only if they have the same length and every class at each position is
     * deep-equal.
     */
    private static boolean areEqual(JavaClassStack cs1, JavaClassStack cs2) {
        if (cs1.classes().length != cs2.classes().length) {
            return false;
        }
        for (int i = 0; i < cs1.classes().length; ++i) {
            if (!DeepEqualityChecker.areEqual(cs1.classes()[i], cs2.classes()[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each position must agree in both identity hash and class.
     */
    private static boolean areEqual(JavaObjectStack os1, JavaObjectStack os2) {
        if (os1.objects().length != os2.objects().length) {
            return false;
        }
        for (int i = 0; i < os1.objects().length; ++i) {
            if (os1.objects()[i].identityHash() != os2.objects()[i].identityHash()) {
                return false;
            }
            if (!DeepEqualityChecker.areEqual(os1.objects()[i].clazz(), os2.objects()[i].clazz())) {
                return false;
            }
        }
        return true;
    }

    private static boolean areEqual(JavaThread t1, JavaThread t2) {
        // Threads whose ids are both 0 fall back to equals. In all other cases, including when
        // just one id is 0, only the names are compared, so threads with different ids but the
        // same name match.
        if (t1.threadId() == 0L && t2.threadId() == 0L) {
            return t1.equals(t2);
        } else {
            return Objects.equals(t1.name(), t2.name());
        }
    }

    /**
     * The branch is chosen by o1's runtime type alone. Identical references, including two nulls,
     * return true at once, and a null o1 reaches Objects.equals.
     */
    private static boolean areEqual(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }
        if (o1 instanceof JavaStack) {
            return DeepEqualityChecker.areEqual((JavaStack) o1, (JavaStack) o2);
        } else if (o1 instanceof JavaMethod) {
            return DeepEqualityChecker.areEqual((JavaMethod) o1, (JavaMethod) o2);
        } else if (o1 instanceof JavaClassStack) {
            return areEqual((JavaClassStack) o1, (JavaClassStack) o2);
        } else if (o1 instanceof JavaObjectStack) {
            return areEqual((JavaObjectStack) o1, (JavaObjectStack) o2);
        } else if (o1 instanceof JavaThread) {
            return areEqual((JavaThread) o1, (JavaThread) o2);
        } else {
            return Objects.equals(o1, o2);
        }
    }

    /**
     * Each visit returns the key object itself, so areEqual can compare keys by their type; the
     * MethodFilter arguments play no part.
     */
    private class Visitor implements AggregatorVisitor<Object> {

        @Override
        public Object visitBlocker(JavaObjectStack blocker) {
            return blocker;
        }

        @Override
        public Object visitBlockerClass(JavaClassStack blockerClass) {
            return blockerClass;
        }

        @Override
        public Object visitContendingMethod(JavaMethod method) {
            return method;
        }

        @Override
        public Object visitOwnerMethod(JavaMethod method) {
            return method;
        }

        @Override
        public Object visitOwnerCurrentTopMethod(JavaMethod method) {
            return method;
        }

        @Override
        public Object visitContendingSite(JavaStack site, MethodFilter filter) {
            return site;
        }

        @Override
        public Object visitOwnerSite(JavaStack site, MethodFilter filter) {
            return site;
        }

        @Override
        public Object visitOwnerCurrentCallChain(JavaStack site, MethodFilter filter) {
            return site;
        }

        @Override
        public Object visitContendingThread(JavaThread thread) {
            return thread;
        }

        @Override
        public Object visitOwnerThread(JavaThread thread) {
            return thread;
        }

        @Override
        public Object visitGroup(Group group) {
            return group;
        }
    }

    /**
     * Progress is reported in bytes, and newComparisonResult is called once for each unordered
     * pair of files.
     */
    public interface Callback {

        /**
         * This reports progress within the file being read, against that file's size.
         */
        void singleProgressChanged(long bytesRead, long totalBytes);

        /**
         * This reports progress across all files, against the combined size taken in the
         * constructor.
         */
        void totalProgressChanged(long bytesRead, long totalBytes);

        void newComparisonResult(Aggregator agg1, File file1, Aggregator agg2, File file2, double overlap);

    }
}
