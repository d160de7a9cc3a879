/*
 * Compares three contention files pairwise with AggregatorComparison, giving each file a fresh
 * aggregator grouped by group, then blocker class. Two files are sample() at different time bases;
 * the third adds a 95 ms group-1 wait. The test checks that markers are read relative to each
 * file's own start, and that the reported overlaps follow the per-group share formula.
 */
package at.jku.mevss.concurrencyvisualizer.comparison;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.concurrencyvisualizer.ConStream;
import at.jku.mevss.concurrencyvisualizer.ContentionAnalysisTest;
import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.metadata.Group;

class AggregatorComparisonTest {

    @TempDir
    Path dir;

    private File write(String name, ConStream stream) throws Exception {
        // Each file is written uncompressed into the per-test temporary directory.
        return Files.write(dir.resolve(name), stream.bytes(false)).toFile();
    }

    @Test
    void overlapOfTwoInputsAndTheirMarkers() throws Exception {
        File a = write("a.con", ConStream.sample(1_000_000_000L));
        File b = write("b.con", ConStream.sample(2_000_000_000L));
        // c spends its time only in the monitor group
        File c = write("c.con", ConStream.sample(1_000_000_000L).contention(1_000_009_000L, 1, 100, 2, 10, 0, new long[] {3, 10, 95_000_000}));
        File[] files = {a, b, c};
        List<DrillDown> drillDowns = List.of(DrillDown.GROUP, DrillDown.BLOCKER_CLASS);
        Aggregator[] aggs = new Aggregator[3];
        for (int i = 0; i < 3; i++) {
            aggs[i] = AggregatorUtil.createAggregator(drillDowns, ContentionAnalysisTest.config(false, 0));
        }
        Marker[] begin = {Marker.NO_MARKER, Marker.NO_MARKER, Marker.NO_MARKER};
        // Only Monitors and JavaUtilConcurrent take part; file c's extra contention is group 1, so
        // it lands in Monitors.
        AggregatorComparison comparison = new AggregatorComparison(aggs, files, begin, null, EnumSet.of(Group.Monitors, Group.JavaUtilConcurrent));

        Map<File, Set<Marker>> markers = comparison.getMarkers(null);
        // b starts at base 2,000,000,000, yet its marker still reads 1,000, the offset from that
        // file's own start.
        assertTrue(markers.get(b).stream().anyMatch(m -> m.label.equals("start") && m.timeUntilMarker == 1_000L));
        assertEquals(0L, aggs[0].statistic().getSum(), "markers are read into clones");

        List<Double> overlaps = new ArrayList<>();
        comparison.compare(new AggregatorComparison.Callback() {
            public void singleProgressChanged(long bytesRead, long totalBytes) { }
            public void totalProgressChanged(long bytesRead, long totalBytes) { }
            public void newComparisonResult(Aggregator agg1, File file1, Aggregator agg2, File file2, double overlap) {
                // Overlaps are collected in callback order: a with b first at 1.0, then the two
                // pairs with c at one shared value. The rounding to 9 decimals below hides float
                // differences in the sums.
                overlaps.add(overlap);
            }
        });
        // a and b are alike; c has 95 ms more on the Object monitor: min(75/95, 170/190) + min(20/95, 20/190)
        assertEquals(List.of(1.0, Math.round((75.0 / 95 + 20.0 / 190) * 1e9) / 1e9, Math.round((75.0 / 95 + 20.0 / 190) * 1e9) / 1e9), overlaps.stream().map(o -> Math.round(o * 1e9) / 1e9).toList());
    }
}
