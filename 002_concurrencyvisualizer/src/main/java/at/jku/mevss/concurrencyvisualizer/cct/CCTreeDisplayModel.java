/*
 * Adapts a calling context tree to the Swing tree model and the outline row model, so an outline
 * view shows each node as a row with four timing columns. Until a tree is set, the view sees an
 * empty dummy root; setTree swaps in the tree and tells every registered listener to reload from
 * the root. Cells read each node's stored counts as they are, so totals must already be computed
 * when the tree is set.
 */
package at.jku.mevss.concurrencyvisualizer.cct;

import at.jku.mevss.concurrencyvisualizer.OutlineTime;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.outline.RowModel;

public class CCTreeDisplayModel implements RowModel, TreeModel {

    /**
     * Order must match COLUMN_TYPES and the case numbers in getValueFor.
     */
    private static final String[] COLUMNS = new String[] {
            "Total Contending",
            "Self Contending",
            "Total Owner",
            "Self Owner"
    };

    private static final Class<?>[] COLUMN_TYPES = new Class<?>[] {
            OutlineTime.class,
            OutlineTime.class,
            OutlineTime.class,
            OutlineTime.class
    };

    /**
     * Has no children, so the view has nothing below the root until a tree is set.
     */
    private static final CCTreeNode DUMMY_ROOT = CCTreeNode.newRoot();

    private final List<TreeModelListener> listeners = new ArrayList<>();
    private final Color dataColumnColor;
    private CCTree tree;

    public CCTreeDisplayModel(final Color dataColumnColor) {
        this.dataColumnColor = dataColumnColor;
    }

    /**
     * Passing null falls back to the dummy root; the event path holds only the root, so listeners
     * rebuild the whole tree.
     */
    public void setTree(final CCTree tree) throws TooManyListenersException {
        this.tree = tree;
        final TreeModelEvent evt = new TreeModelEvent(this, new TreePath(getRoot()));
        listeners.forEach(l -> l.treeStructureChanged(evt));
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(final int columnIndex) {
        return COLUMNS[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(final int columnIndex) {
        return COLUMN_TYPES[columnIndex];
    }

    @Override
    public Object getRoot() {
        if (tree == null) {
            return DUMMY_ROOT;
        } else {
            return tree.getRoot();
        }
    }

    @Override
    public Object getChild(final Object obj, final int index) {
        // Child lookups walk the node's sibling list, so each costs time linear in its child
        // count.
        return ((CCTreeNode) obj).getChildAt(index);
    }

    @Override
    public int getChildCount(final Object obj) {
        return ((CCTreeNode) obj).getChildCount();
    }

    @Override
    public boolean isLeaf(final Object obj) {
        return getChildCount(obj) == 0;
    }

    @Override
    public void valueForPathChanged(final TreePath path, final Object newValue) {
        // nothing (this class is unmodifiable)
    }

    @Override
    public int getIndexOfChild(final Object obj, final Object child) {
        // Matches by CCTreeNode.equals, which that class does not override, so by identity; a
        // non-child gives -1.
        return ((CCTreeNode) obj).indexOfChild(((CCTreeNode) child));
    }

    @Override
    public void addTreeModelListener(final TreeModelListener l) {
        listeners.add(l);
    }

    @Override
    public void removeTreeModelListener(final TreeModelListener l) {
        listeners.remove(l);
    }

    /**
     * Each call builds a new OutlineTime; e.g. column 2 on a node whose totalOwner is 7 yields an
     * OutlineTime of 7 in the model's color. Other indexes throw.
     */
    @Override
    public Object getValueFor(final Object obj, final int index) {
        final CCTreeNode node = (CCTreeNode) obj;
        switch (index) {
            case 0: return new OutlineTime(node.getTotalContending(), dataColumnColor);
            case 1: return new OutlineTime(node.getSelfContending(), dataColumnColor);
            case 2: return new OutlineTime(node.getTotalOwner(), dataColumnColor);
            case 3: return new OutlineTime(node.getSelfOwner(), dataColumnColor);
            default: throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public boolean isCellEditable(final Object o, final int i) {
        return false; // this class is unmodifiable
    }

    @Override
    public void setValueFor(final Object o, final int i, final Object o1) {
        // nothing (this class is unmodifiable)
    }

}
