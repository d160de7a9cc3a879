/*
 * Wraps an Aggregator as a tree node whose children mirror the aggregator's child map and are
 * created on first demand, then cached. Each child keeps the element key it was stored under and a
 * link to its parent, because names and colours are found by asking the parent's aggregator about
 * that element. Equality and hashing use only the element, and ordering compares display names
 * produced by a shared visitor.
 */
package at.jku.mevss.concurrencyvisualizer.drilldownoutline;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import sun.evtracing.processing.statistics.aggregator.Aggregator;

public class DrillDownOutlineNode implements Comparable<DrillDownOutlineNode> {
	
	/**
	 * Shared by all nodes for compareTo; the panel's renderer builds its own Visitor with true
	 * instead.
	 */
	private static final Visitor VISITOR = new Visitor(false);
	
	public static DrillDownOutlineNode newRoot(Aggregator aggregator) {
		// The root has no parent and no element, so compareTo and other parent-based lookups
		// cannot be used on it.
		return new DrillDownOutlineNode(null, null, aggregator);
	}
	
	private final DrillDownOutlineNode parent;
	private final Object element;
	private final Aggregator aggregator;
	
	private List<DrillDownOutlineNode> children = null;
	
	private DrillDownOutlineNode(DrillDownOutlineNode parent, Object element, Aggregator aggregator) {
		this.parent = parent;
		this.element = element;
		this.aggregator = aggregator;
	}
	
	public DrillDownOutlineNode getParent() {
		return parent;
	}
	
	public Object getElement() {
		return element;
	}
	
	public Aggregator getAggregator() {
		return aggregator;
	}
	
	private void lazilyLoadChildren() {
		if (children == null) {
			// Children are built once in the map's iteration order; the assertion in getChildCount
			// checks that the aggregator's child count has not changed since.
			children = new ArrayList<>(aggregator.children().size());
			aggregator.children().forEach((elem, agg) -> children.add(new DrillDownOutlineNode(this, elem, agg)));
		}
	}
	
    public DrillDownOutlineNode getChildAt( int index) {
        lazilyLoadChildren();
        // Out-of-range indices return null rather than throwing.
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    public int getChildCount() {
    	// Counting reads the aggregator directly, so it does not force the children to be created.
    	assert children == null || children.size() == aggregator.children().size();
        return aggregator.children().size();
    }

    public int getIndexOfChild( DrillDownOutlineNode child) {
        lazilyLoadChildren();
        for (int i=0;i < children.size();i++) {
            // Matches by identity, so only a cached instance is found; an equal node built
            // elsewhere gives -1.
            if (children.get(i) == child) return i;
        }
        return -1;
    }
    
    @Override
    public int hashCode() {
    	// Nodes with equal elements are equal even under different parents or aggregators.
    	return Objects.hashCode(element);
    }
    
    @Override
    public boolean equals(Object obj) {
    	if (this == obj) {
    		return true;
    	} else if (obj instanceof DrillDownOutlineNode) {
    		DrillDownOutlineNode other = (DrillDownOutlineNode) obj;
    		return Objects.equals(element, other.element);
    	} else {
    		return false;
    	}
    }

	@Override
	public int compareTo(DrillDownOutlineNode o) {
		String myDisplayName = parent.aggregator.accept(VISITOR, element).getName();
		String otherDisplayName = o.parent.aggregator.accept(VISITOR, o.element).getName();
		return myDisplayName.compareTo(otherDisplayName);
	}
}
