/*
 * Swing panel that shows an aggregator tree in a NetBeans Outline, with a tree column and a
 * duration column. setAggregator replaces the model's root, rebuilds the duration renderer from
 * the new total, resizes the columns and re-expands the paths the user had opened, dropping those
 * deeper than a limit. A tree-expansion listener keeps that list of paths, and a selection
 * listener publishes the selected node's element through a Lookup that other components can read.
 * Rows get names, background colours and icons from a renderer that asks each node's parent
 * aggregator through a Visitor.
 */
package at.jku.mevss.concurrencyvisualizer.drilldownoutline;

import at.jku.mevss.concurrencyvisualizer.OutlineTime;
import at.jku.mevss.concurrencyvisualizer.OutlineTimeCellRenderer;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.netbeans.swing.etable.ETableColumn;
import org.netbeans.swing.etable.ETableColumnModel;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RenderDataProvider;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

import sun.evtracing.processing.statistics.aggregator.Aggregator;

public class DrillDownOutlinePanel extends JPanel {
	
	private final DrillDownOutlineDisplayModel model;
	/**
	 * Kept across setAggregator calls so the same drill-down can be reopened in a new tree;
	 * TreePath equality compares nodes, which are equal by element, so old paths can match nodes
	 * of the new tree.
	 */
	private final List<TreePath> expandedPaths = new ArrayList<TreePath>();
	private final ElementLookup lookup = new ElementLookup();
    
    /**
     * Creates new form DrillDownOutlinePanel
     */
    public DrillDownOutlinePanel() {
        initComponents();
        
        // The renderer's visitor is shared with the model, so cell colours come from the same
        // visitor as row backgrounds.
        DrillDownOutlineRenderDataProvider renderDataProvider = new DrillDownOutlineRenderDataProvider();
        
        model = new DrillDownOutlineDisplayModel(renderDataProvider.visitor);
        
        outline.setGridColor(Color.WHITE);
        // The root stays hidden; the renderer and the model look up each node's parent, which the
        // root lacks.
        outline.setRootVisible(false);
        outline.setRenderDataProvider(renderDataProvider);
        outline.setModel(DefaultOutlineModel.createOutlineModel(model, model));
        outline.getOutlineModel().getTreePathSupport().addTreeExpansionListener(new TreeExpansionListener() {
        	@Override
        	public void treeExpanded(TreeExpansionEvent event) {
        		// Guarded so that repeated expansion events do not add duplicates.
        		if (!expandedPaths.contains(event.getPath())) {
        			expandedPaths.add(event.getPath());
        		}
        	}
        	@Override
        	public void treeCollapsed(TreeExpansionEvent event) {
        		for (Iterator<TreePath> it = expandedPaths.iterator(); it.hasNext();) {
        			TreePath p = it.next();
        			// TreePath counts a path as its own descendant, so collapsing drops the
        			// collapsed path and every remembered path below it.
        			if (event.getPath().isDescendant(p)) {
        				it.remove();
        			}
        		}
        	}
        });
        
        outline.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With single selection at most one row is selected; a cleared selection (row -1) leaves
        // the last published element in the lookup.
        outline.getSelectionModel().addListSelectionListener(l -> {
        	int selectedRow = outline.getSelectedRow();
        	if (selectedRow < 0) {
        		return;
        	}
        	// Column 0 is the tree column, and its value is the node itself.
        	DrillDownOutlineNode selectedNode = (DrillDownOutlineNode) outline.getValueAt(selectedRow, 0);
        	if (selectedNode != null) {
        		// Replaces the lookup's contents, so it holds only the most recently selected
        		// element.
        		lookup.add(selectedNode.getElement());
        	}
        });
        
        ETableColumnModel columnModel = (ETableColumnModel)outline.getColumnModel();
        // Column 1 is the duration column, column 0 being the tree column; it is sorted descending
        // as the primary sort key.
        columnModel.setColumnSorted((ETableColumn)columnModel.getColumn(1), false, 1);
    }
    
    public Outline getOutline() {
		return outline;
	}
    
    public Lookup getLookup() {
    	return lookup;
    }
    
    public void setAggregator(Aggregator agg, int maxSameDrillDownDepth) {
    	model.setRoot(DrillDownOutlineNode.newRoot(agg));
    	// The renderer is rebuilt with the new root's summed statistic each time the tree changes.
    	outline.setDefaultRenderer(OutlineTime.class, new OutlineTimeCellRenderer(agg.statistic().getSum()));
    	// Gives the duration column 20% of the current total width and splits the rest among the
    	// other columns.
    	resizeOutlineColumn(outline, model.getColumnName(0), 0.2);
    	for (Iterator<TreePath> it = expandedPaths.iterator(); it.hasNext();) {
			TreePath p = it.next();
			// getPathCount includes the hidden root, hence the +1: with maxSameDrillDownDepth 2,
			// root→a→b (count 3) is re-expanded, while root→a→b→c (count 4) is forgotten.
			if (p.getPathCount() > maxSameDrillDownDepth + 1) {
				it.remove();
			} else {
				outline.expandPath(p);
			}
		}
    }
    
    /**
     * Sets the named column to the given fraction of the current total width and splits the
     * remainder equally among the others; for a total of 600 with two columns and 0.2, the named
     * column gets 120 and the other 480.
     */
    private void resizeOutlineColumn(Outline outline, String field, double widthPercentageOfTotal) {
    	TableColumnModel columnModel = outline.getColumnModel();
    	int totalWidth = columnModel.getTotalColumnWidth();
		for (int i = 0; i < columnModel.getColumnCount(); i++) {
			TableColumn column = columnModel.getColumn(i);
    		if (column.getHeaderValue().equals(field)) {
    			column.setPreferredWidth((int) (totalWidth * widthPercentageOfTotal));
    		} else {
    			column.setPreferredWidth((int) (totalWidth * ((1.0 - widthPercentageOfTotal) / (columnModel.getColumnCount() - 1))));
    		}
    	}
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        outline = new Outline();

        jScrollPane1.setViewportView(outline);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
        	addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 569, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).
        	addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
        );
    }

    
    /**
     * Holds at most one object, the last non-null element selected; a null element is ignored so
     * the previous one stays visible.
     */
    private class ElementLookup extends ProxyLookup {
    	public void add(Object element) {
    		if (element != null) {
    			setLookups(Lookups.singleton(element));
    		}
    	}
    }
    
    private class DrillDownOutlineRenderDataProvider implements RenderDataProvider {
    	
    	/**
    	 * Built with true, unlike the nodes' comparison visitor; the names it yields are treated
    	 * as HTML, since isHtmlDisplayName always returns true.
    	 */
    	private final Visitor visitor = new Visitor(true);

		@Override
		public String getDisplayName(Object o) {
			DrillDownOutlineNode node = (DrillDownOutlineNode) o;
			// Each display query runs the visitor against the parent's aggregator with this node's
			// element, so these methods also cannot take the root.
			return node.getParent().getAggregator().accept(visitor, node.getElement()).getName();
		}

		@Override
		public boolean isHtmlDisplayName(Object o) {
			return true;
		}

		@Override
		public Color getBackground(Object o) {
			DrillDownOutlineNode node = (DrillDownOutlineNode) o;
			return node.getParent().getAggregator().accept(visitor, node.getElement()).getColor();
		}

		@Override
		public Color getForeground(Object o) {
			return Color.BLACK;
		}

		@Override
		public String getTooltipText(Object o) {
			return null;
		}

		@Override
		public Icon getIcon(Object o) {
			DrillDownOutlineNode node = (DrillDownOutlineNode) o;
			return node.getParent().getAggregator().accept(visitor, node.getElement()).getIcon();
		}
    	
    }


    // Variables declaration - do not modify
    private JScrollPane jScrollPane1;
    private Outline outline;
    // End of variables declaration
}
