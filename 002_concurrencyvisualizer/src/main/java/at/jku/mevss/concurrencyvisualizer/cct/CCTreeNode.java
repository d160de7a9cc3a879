package at.jku.mevss.concurrencyvisualizer.cct;

import at.jku.mevss.concurrencyvisualizer.util.DeepEqualityChecker;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;

import java.util.Iterator;

import sun.evtracing.parser.metadata.JavaMethod;

/**
 * A node in a calling context tree. Note that {@code selfContending} or {@code selfOwner} values must be added for a
 * node before the total values are computed, e.g. with {@link CCTree#recomputeTotals(boolean)} or
 * {@link #computeTotal()}.
 */
public class CCTreeNode implements Comparable<CCTreeNode> {
    private final CCTreeNode parent;
    private int childCount = 0;

    /**
     * Children form a singly linked list through nextSibling. childCount must be kept in step by
     * addChild and by the iterator's remove.
     */
    private CCTreeNode firstChild = null;
    private CCTreeNode nextSibling = null;

    /** The method that was sampled in this node. */
    private final JavaMethod method;
    private long selfContending;
    private long totalContending;
    private long selfOwner;
    private long totalOwner;

    /**
     * @return a new root node
     */
    public static CCTreeNode newRoot() {
        // A root has no parent and starts with all counts at zero.
        return new CCTreeNode(null, CCTree.ROOT_METHOD, 0, 0, 0, 0);
    }

    private CCTreeNode(
            final CCTreeNode parent,
            final JavaMethod method,
            final long selfContending,
            final long totalContending,
            final long selfOwner,
            final long totalOwner
    ) {
        assert (method != null);
        this.parent = parent;
        this.method = method;
        this.selfContending = selfContending;
        this.totalContending = totalContending;
        this.selfOwner = selfOwner;
        this.totalOwner = totalOwner;
    }

    private void addChild(final CCTreeNode child) {
        assert (child.parent == this && child.nextSibling == null);
        // Each method may appear at most once among a node's children. addOrGetChild keeps this
        // rule by looking the method up first.
        assert (getChildFor(child.getMethod()) == null);
        // New children are prepended, so they appear in reverse insertion order: adding A, B and C
        // yields C, B, A, and getChildAt(0) returns C.
        child.nextSibling = firstChild;
        firstChild = child;
        childCount++;
    }

    /**
     * Creates a child node for the given method if necessary or gets the existing child for that method.
     *
     * @param method the method that should be sampled in the child node
     * @return the child node
     */
    CCTreeNode addOrGetChild(final JavaMethod method) {
        assert (method != null);
        // This lookup is linear in the number of children.
        CCTreeNode child = getChildFor(method);
        if (child == null) {
            child = new CCTreeNode(this, method, 0, 0, 0, 0);
            addChild(child);
        }
        return child;
    }

    /**
     * Creates a child node for the given method if necessary or gets the existing child for that method. Afterwards, a
     * number of samples is added to the (existing) child.
     *
     * @param method the method that was sampled in the child node
     * @param selfContending the number of samples for which the child node was on top of a contending thread <it>directly</it> or as a leaf
     * @param selfOwner the number of samples for which the child node was on top of the thread that currently owns the monitor <it>directly</it> or as a leaf
     * @return the child node
     */
    public CCTreeNode addOrMergeChild(
            final JavaMethod method,
            final long selfContending,
            final long selfOwner
    ) {
        // Using the self count as the total counts the samples for the child alone. Totals are
        // rebuilt from self values later by computeTotal or computeTotalsRecursive.
        return addOrMergeChild(method, selfContending, selfContending, selfOwner, selfOwner);
    }

    /**
     * Creates a child node for the given method if necessary or gets the existing child for that method. Afterwards, a
     * number of samples is added to the (existing) child.
     *
     * @param method the method that was sampled in the child node
     * @param selfContending the number of samples for which the child node was on top of a contending thread <it>directly</it> or as a leaf
     * @param totalContending the number of samples for which the child node was on top of any thread below the current node as a leaf
     * @param selfOwner the number of samples for which the child node was on top of the thread that currently owns the monitor <it>directly</it> or as a leaf
     * @param totalOwner the number of samples for which the child node was on top of the thread that currently owns the monitor below the current node as a leaf
     * @return the child node
     */
    public CCTreeNode addOrMergeChild(
            final JavaMethod method,
            final long selfContending,
            final long totalContending,
            final long selfOwner,
            final long totalOwner
    ) {
        // Totals include self values, so a total smaller than its self value fails when assertions
        // are enabled.
        assert (selfContending >= 0);
        assert (totalContending >= selfContending);
        assert (selfOwner >= 0);
        assert (totalOwner >= selfOwner);
        final CCTreeNode child = addOrGetChild(method);
        child.merge(selfContending, totalContending, selfOwner, totalOwner);
        return child;
    }

    public CCTreeNode getParent() {
        return parent;
    }

    /**
     * Returns the child node for a method or {@code null} if not exists.
     *
     * @param method the method for which a child node is desired
     * @return the child node, or {@code null} if the node doesn't have a child for that method
     */
    public CCTreeNode getChildFor(final JavaMethod method) {
        CCTreeNode child = firstChild;
        // Methods are compared with DeepEqualityChecker rather than by reference, so an equal but
        // distinct JavaMethod finds the same child.
        while (child != null && !DeepEqualityChecker.areEqual(method, child.getMethod())) {
            child = child.nextSibling;
        }
        return child;
    }

    /**
     * Returns an iterable over all child nodes of this node. This iterator should be used for iteration over all child
     * nodes because it provides a remove method.
     *
     * @return an iterable over all child nodes of this node
     */
    public Iterable<CCTreeNode> getChildren() {

        return new Iterable<CCTreeNode>() {

            @Override
            public Iterator<CCTreeNode> iterator() {
                return new Iterator<CCTreeNode>() {
                    // previous trails current so that remove can unlink current from the singly
                    // linked list.
                    private CCTreeNode previous = null;
                    private CCTreeNode current = null;
                    private CCTreeNode next = firstChild;

                    @Override
                    public boolean hasNext() {
                        return next != null;
                    }

                    @Override
                    public CCTreeNode next() {
                        // After a remove, current is null, so previous keeps pointing at the last
                        // remaining node before the gap.
                        if (current != null) {
                            previous = current;
                        }
                        current = next;
                        next = next.nextSibling;
                        return current;
                    }

                    @Override
                    public void remove() {
                        // Removing the head moves firstChild. Otherwise the predecessor is linked
                        // past the removed node.
                        if (current == firstChild) {
                            firstChild = next;
                        } else {
                            previous.nextSibling = next;
                        }
                        current = null;
                        // Keeps getChildCount in step with the list.
                        childCount--;
                    }
                };
            }
        };
    }

    /**
     * Returns the number of nodes that are a <it>direct</it> child of this node.
     *
     * @see #getChildren()
     */
    public int getChildCount() {
        return childCount;
    }

    public JavaMethod getMethod() {
        return method;
    }

    public long getSelfContending() {
        return selfContending;
    }

    public long getTotalContending() {
        return totalContending;
    }

    public long getSelfOwner() {
        return selfOwner;
    }

    public long getTotalOwner() {
        return totalOwner;
    }

    public void setSelfContending(final long selfContending) {
        this.selfContending = selfContending;
    }

    public void setSelfOwner(final long selfOwner) {
        this.selfOwner = selfOwner;
    }

    /**
     * Adds a number of samples to this node.  This is used when creating a CCTree to add hits for a node.
     *
     * @param selfContending the number of samples for which this node was on top of a contending thread
     * @param totalContending the number of samples that must be added to the total contending count
     * @param selfOwner the number of samples for which this node was on top of the thread that currently owns the monitor
     * @param totalOwner the number of samples that must be added to the total owner count
     */
    void merge(
            final long selfContending,
            final long totalContending,
            final long selfOwner,
            final long totalOwner
    ) {
        // Adds to the existing counts instead of replacing them, so repeated samples for the same
        // path accumulate.
        this.selfContending += selfContending;
        this.totalContending += totalContending;
        this.selfOwner += selfOwner;
        this.totalOwner += totalOwner;
    }

    /**
     * Sums up all the children's costs (and the node's own cost) and stores them as total values into this node.
     */
    public void computeTotal() {
        // Covers one level only, so the children's totals must already be current. Example: self 1
        // with child totals 3 and 2 gives a total of 6.
        this.totalContending = selfContending;
        this.totalOwner = selfOwner;
        for (final CCTreeNode child : getChildren()) {
            totalContending += child.totalContending;
            totalOwner += child.totalOwner;
        }
    }

    /**
     * Sums up all children's costs and stores it as totals into this node.
     *
     * @param deleteSelfsAfterComputation {@code true} if after recomputing the total the self values should be replaced with zero (a good idea to save memory)
     */
    void computeTotalsRecursive(final boolean deleteSelfsAfterComputation) {
        // Totals are rebuilt from self values, so any totals added through merge are overwritten
        // here.
        this.totalContending = selfContending;
        this.totalOwner = selfOwner;
        for (final CCTreeNode child : getChildren()) {
            // Children are computed first, so each child's total is final before it is added here.
            child.computeTotalsRecursive(deleteSelfsAfterComputation);
            totalContending += child.totalContending;
            totalOwner += child.totalOwner;
        }
        if (deleteSelfsAfterComputation) {
            // Once self values are cleared, a second recursive run would set every total to zero.
            selfContending = 0;
            selfOwner = 0;
        }
    }

    /**
     * Returns the child at the specified index in this node's "virtual" child array.
     *
     * @return the child node at index; or {@code null} if there is no child at that index
     */
    public CCTreeNode getChildAt(final int index) {
        // Walks the list on every call, so the cost is linear in the index. An index out of range
        // returns null instead of throwing.
        int i = 0;
        for (final CCTreeNode child : getChildren()) {
            if(i == index) {
                return child;
            }
            i++;
        }
        return null;
    }

    /**
     * Returns the index of the specified child in this node's child array. If the specified node is not a child of
     * this node, returns {@code -1}.
     *
     * @param node the node to search for among this node's children
     */
    public int indexOfChild(final CCTreeNode node) {
        int i = 0;
        for (final CCTreeNode child : getChildren()) {
            // This equals is inherited from Object, so the match is by identity.
            if(child.equals(node)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    @Override
    public int compareTo(final CCTreeNode o) {
        // Orders nodes by full method name, so two different nodes with the same name compare as
        // equal.
        final String myDisplayName = DisplayUtil.getFullMethodName(method, false);
        final String otherDisplayName = DisplayUtil.getFullMethodName(o.method, false);
        return myDisplayName.compareTo(otherDisplayName);
    }
}
