/*
 * Adapts a tree of DrillDownOutlineNode objects to Swing's TreeModel and the NetBeans Outline
 * RowModel, with one read-only "Total Duration" column. Tree queries delegate to the nodes, which
 * create their children on demand. setRoot swaps in a whole new tree and tells every registered
 * listener that the structure changed. Cell values pair a node's summed statistic with a colour
 * that comes from passing the node's element to its parent's aggregator with the visitor given at
 * construction.
 */
package at.jku.mevss.concurrencyvisualizer.drilldownoutline;

import at.jku.mevss.concurrencyvisualizer.OutlineTime;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.RowModel;

public class DrillDownOutlineDisplayModel implements RowModel, TreeModel {

    /**
     * COLUMNS and COLUMN_TYPES are parallel arrays indexed by column number and must stay the same
     * length.
     */
    private static final String[] COLUMNS = new String[] {
        "Total Duration"
    };

    private static final Class<?>[] COLUMN_TYPES = new Class<?>[] {
        OutlineTime.class
    };
    
    private final List<TreeModelListener> listeners = new ArrayList<>();
    /**
     * Used only to pick the colour of each duration cell.
     */
    private final Visitor visitor;
    private DrillDownOutlineNode root;
    
    public DrillDownOutlineDisplayModel(Visitor visitor) {
    	this.visitor = visitor;
    }
    
    public void setRoot(DrillDownOutlineNode newRoot) {
    	this.root = newRoot;
    	// The event path holds only the new root, so listeners rebuild the whole tree.
    	TreeModelEvent evt = new TreeModelEvent(this, new TreePath(newRoot));
    	listeners.forEach(l -> l.treeStructureChanged(evt));
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName( int columnIndex) {
        return COLUMNS[columnIndex];
    }

    @Override
    public Class<?> getColumnClass( int columnIndex) {
        return COLUMN_TYPES[columnIndex];
    }

    @Override
    public boolean isCellEditable( Object o, int i) {
        return false;
    }

    /**
     * Cells are read-only, as isCellEditable always returns false, so edits are ignored.
     */
    @Override
    public void setValueFor( Object o, int i, Object o1) {
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild( Object obj, int index) {
        return ((DrillDownOutlineNode)obj).getChildAt(index);
    }

    @Override
    public int getChildCount( Object obj) {
        return ((DrillDownOutlineNode)obj).getChildCount();
    }

    @Override
    public boolean isLeaf( Object obj) {
       // Leaf status comes from the aggregator's child count, so it does not force the node's
       // children to be created.
       return getChildCount(obj) == 0;
    }

    @Override
    public void valueForPathChanged( TreePath path, Object newValue) {
    }

    @Override
    public int getIndexOfChild( Object obj, Object child) {
        return ((DrillDownOutlineNode)obj).getIndexOfChild((DrillDownOutlineNode)child);
    }

    @Override
    public void addTreeModelListener( TreeModelListener l) {
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener( TreeModelListener l) {
        listeners.remove(l);
    }

	@Override
	public Object getValueFor( Object obj, int index) {
		// The node must have a parent, because its colour comes from the parent's aggregator; the
		// root, whose parent is null, cannot be passed here.
		DrillDownOutlineNode node = (DrillDownOutlineNode) obj;
        switch (index) {
            case 0: return new OutlineTime(
            		node.getAggregator().statistic().getSum(),
            		node.getParent().getAggregator().accept(visitor, node.getElement()).getColor()
            	);
            default: throw new IndexOutOfBoundsException(); 
        }
	}

}
