/*
 * Exercises the call-context tree and the thread matrix on contentions cached by
 * ContentionAnalysisTest.analyse, doing by hand what the panels do. The tree test adds stack 12, a
 * copy of stack 10 under another id, to show that equal frames merge. The matrix tests replay the
 * cache into a contending-thread-by-owner-thread aggregator and move Matrix rows.
 */
package at.jku.mevss.concurrencyvisualizer.cct;

import static org.junit.jupiter.api.Assertions.*;

import at.jku.mevss.concurrencyvisualizer.ConStream;
import at.jku.mevss.concurrencyvisualizer.ContentionAnalysisTest;
import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.matrix.Matrix;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import at.jku.mevss.concurrencyvisualizer.util.ListIteratorReverser;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import org.junit.jupiter.api.Test;
import sun.evtracing.parser.metadata.JavaStackFrame;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.ContentionCacher;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

class CallContextAndMatrixTest {

    @Test
    void callContextTreeMergesEqualFramesOfSeparateStacks() throws Exception {
        // stack 12 repeats the frames of stack 10, as separate method objects
        ConStream stream = ConStream.sample(1_000L)
                .stack(12, new String[] {"increment", "()V", "Lcom/example/Counter;"}, new String[] {"run", "()V", "Lcom/example/Worker;"})
                .contention(9_000L, 1, 100, 2, 10, 0, new long[] {3, 12, 6_000_000});
        List<Contention> cached = ContentionAnalysisTest.analyse(ContentionAnalysisTest.channel(stream.bytes(false)),
                List.of(DrillDown.GROUP), ContentionAnalysisTest.DEFAULT_GROUPS, -1, -1, ContentionAnalysisTest.config(false, 0)).cached;
        // as CCTreePanel explores from entry methods: each contending site walked from its last frame
        CCTree tree = new CCTree(CCTreeNode.newRoot());
        for (Contention c : cached) {
            // Keeps the three worker waits in Monitors: 40 ms (thread 3) and 30 ms (thread 2) on
            // stack 10, and 6 ms on stack 12; main is left out by its name.
            if (c.group == Group.Monitors && c.contendingThread.name().startsWith("worker")) {
                // Reversed, so each walk starts at the outermost frame, run, and ends at
                // increment.
                ListIterator<JavaStackFrame> it = new ListIteratorReverser<>(c.contendingSite.lastIterator()).iterator();
                CCTreeNode current = tree.getRoot();
                while (it.hasNext()) {
                    JavaStackFrame f = it.next();
                    // Only the innermost frame is given the duration; the frames above it are
                    // passed 0.
                    current = current.addOrMergeChild(f.method(), it.hasNext() ? 0L : c.duration, 0L);
                }
            }
        }
        tree.recomputeTotals(false);
        assertEquals(1, tree.getRoot().getChildCount());
        CCTreeNode run = tree.getRoot().getChildAt(0);
        assertEquals("run", run.getMethod().name());
        assertEquals(1, run.getChildCount());
        // 40 + 30 + 6 ms: all three walks land on one increment node under one run node, although
        // they come from two stack ids.
        assertEquals(76_000_000L, run.getChildAt(0).getTotalContending());
    }

    @Test
    void matrixCellsSumContendingByOwnerThread() throws Exception {
        List<Contention> cached = ContentionAnalysisTest.analyse(ContentionAnalysisTest.channel(ConStream.sample(1_000L).bytes(false)),
                List.of(DrillDown.GROUP), ContentionAnalysisTest.DEFAULT_GROUPS, -1, -1, ContentionAnalysisTest.config(false, 0)).cached;
        // as MatrixPanel: columns contending thread, rows owner thread
        Aggregator matrix = AggregatorUtil.createAggregator(List.of(DrillDown.CONTENDING_THREAD, DrillDown.OWNER_THREAD),
                ContentionAnalysisTest.config(false, 0));
        // All groups accepted and no progress callback; the cache is replayed without rereading
        // the stream.
        ContentionCacher.replay(cached, new GroupContentionFilter(matrix, EnumSet.allOf(Group.class)), null);
        // Keys are matched by toString with a trailing space, so "main " won't match another
        // thread whose name merely begins with main.
        long mainByWorker2 = matrix.children().entrySet().stream()
                .filter(e -> e.getKey().toString().startsWith("main "))
                .flatMap(e -> e.getValue().children().entrySet().stream())
                .filter(e -> e.getKey().toString().startsWith("worker-2 "))
                .mapToLong(e -> e.getValue().statistic().getSum()).sum();
        // main waited 5 ms on thread 2 and 20 ms on thread 3 (worker-2); only the 20 ms cell is
        // summed here.
        assertEquals(20_000_000L, mainByWorker2);
        // Three contending threads in all: both workers and main.
        assertEquals(3, matrix.children().size());
    }

    @Test
    void movedMatrixRowsKeepTheirSums() {
        // Rows a, b, c with row sums 1, 3, 2.
        Matrix m = new Matrix(new Object[][] {{"a", 1.0}, {"b", 3.0}, {"c", 2.0}}, new double[] {0, 6}, new double[] {1, 3, 2},
                new String[] {"", "x"}, 10, 10);
        // as MatrixPanel sorts the rows by their sums
        m.moveRow(1, 0);
        // After moveRow(1, 0) the rows are b, a, c; after moveRow(2, 1) they are b, c, a, so row 1
        // holds "c" and the sums read 3, 2, 1.
        m.moveRow(2, 1);
        assertEquals("c", m.getValueAt(1, 0));
        assertArrayEquals(new double[] {3, 2, 1}, new double[] {m.getRowSum(0), m.getRowSum(1), m.getRowSum(2)});
    }
}
