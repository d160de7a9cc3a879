package at.jku.mevss.concurrencyvisualizer.cct;

import sun.evtracing.parser.metadata.JavaMethod;

/**
 * Data structure for a calling context tree.
 */
public class CCTree {

    /**
     * The same method object is placed in every root created by CCTreeNode.newRoot().
     */
    public static final JavaMethod ROOT_METHOD = new JavaMethod(0L);

    private final CCTreeNode root;

    public CCTree(final CCTreeNode root) {
        assert (root != null);
        this.root = root;
    }

    public CCTreeNode getRoot() {
        return root;
    }

    /**
     * Recomputes the ${totalContending} values in the tree. This must be called after all ${selfContending} values of
     * all nodes are known.
     *
     * @param deleteSelfsAfterComputation {@code true} if after recomputing the total the self values should be replaced with zero (a good idea to save memory)
     */
    public void recomputeTotals(final boolean deleteSelfsAfterComputation) {
        // After a call with true, all self values are zero, so a second call would reset every
        // total to zero.
        root.computeTotalsRecursive(deleteSelfsAfterComputation);
    }

    /**
     * The total number of samples. Note that recomputeTotals() needs to be called
     * before this method returns usable values.
     */
    public long getTotal() {
        // The contending and owner totals at the root are expected to be equal, and only the
        // contending one is returned.
        assert (root.getTotalContending() == root.getTotalOwner());
        return root.getTotalContending();
    }
}
