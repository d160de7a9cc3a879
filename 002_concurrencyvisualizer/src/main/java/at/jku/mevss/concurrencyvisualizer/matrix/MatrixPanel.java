/*
 * Builds and shows a contention matrix in which each column is an item of one drill-down, each row
 * is an item of another, and each cell is the scaled contention time where the two meet. Changing
 * either drill-down or the evaluation mode calls computeMatrix. It reads the settings on the event
 * thread, cancels any earlier unfinished worker and starts a MatrixWorker, showing a status-bar
 * progress bar until that worker's done() runs. The worker replays the parent's cached contentions
 * twice through group-filtered aggregators. It fills an object array with row names in column 0
 * and scaled values after it, wraps that in a Matrix and sorts rows and columns by descending sum.
 * done() then puts the matrix in the scroll pane and reports unaccounted contention time to the
 * parent; the size sliders, Ctrl-wheel zoom and grid checkbox only restyle the matrix already
 * shown, and setParentComponent must be called before anything is computed.
 */
package at.jku.mevss.concurrencyvisualizer.matrix;

import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.MainViewTopComponent;
import at.jku.mevss.concurrencyvisualizer.StatusBar;
import at.jku.mevss.concurrencyvisualizer.drilldownoutline.Visitor;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBox;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBoxModel;
import at.jku.mevss.concurrencyvisualizer.util.DeepEqualityChecker;
import at.jku.mevss.concurrencyvisualizer.util.LayoutUtil;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JViewport;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import org.openide.util.Lookup;

import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.ContentionCacher;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

public class MatrixPanel extends JPanel {

	/**
	 * Both are passed to Matrix; the height also fixes the column header viewport of the matrix
	 * scroll pane.
	 */
	private static final int COL_HEADER_HEIGHT = 100;
	private static final int ROW_HEADER_WIDTH = 100;
	/**
	 * computeMatrix compares the selected combo item against these by equals, so each text is both
	 * what the user sees and the mode key.
	 */
	private static final String MATRIX_EVAL_GLOBAL_TOTAL = "Global with total duration";
	private static final String MATRIX_EVAL_GLOBAL_MAX_ELEMENT = "Global with maximum element";
	private static final String MATRIX_EVAL_COLUMN_TOTAL = "Column local with total duration";
	private static final String MATRIX_EVAL_COLUMN_MAX_ELEMENT = "Column local with maximum element";

	private final StatusBar statusBar;
	/**
	 * One bar is reused by every run: it is added to the status bar when a worker starts and
	 * removed in that worker's done().
	 */
	private final JProgressBar statusBarProgressBarMatrix = new JProgressBar();
	/**
	 * SwingWorker keeps its bound "progress" property within 0..100 and notifies listeners on the
	 * event thread; other properties such as "state" are ignored here.
	 */
	private final PropertyChangeListener progressListener = p -> {
		if ("progress".equals(p.getPropertyName()))
			statusBarProgressBarMatrix.setValue((Integer) p.getNewValue());
	};

	/**
	 * The matrix on screen stays null until the first worker succeeds, which is why every slider,
	 * wheel and checkbox handler checks it first.
	 */
	private Matrix matrix = null;
	/**
	 * Most recently started worker; only this one is cancelled when a new computation begins.
	 */
	private MatrixWorker worker = null;

	/**
	 * Supplies cached contentions, group selection and aggregators, and receives the unaccounted
	 * time; null until setParentComponent is called.
	 */
	private MainViewTopComponent main = null;

	public MatrixPanel() {
		// UIManager defaults are shared, so this key also applies to any slider created later
		// elsewhere in the application.
		UIManager.put("Slider.paintValue", false); // set before the sliders are created
		initComponents();

		// Resize events are only passed on while the panel is showing, and showing the panel
		// always triggers one pass.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				if (isShowing())
					LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneSettings);
			}

			public void componentShown(ComponentEvent e) {
				LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneSettings);
			}
		});

		// The status bar comes from the global lookup rather than from the parent, so it is set
		// before setParentComponent is ever called.
		statusBar = Lookup.getDefault().lookup(StatusBar.class);

		statusBarProgressBarMatrix.setStringPainted(true);

		// Moving a slider only resizes the cells of the matrix already built; nothing is
		// recomputed.
		sliderColumnSize.addChangeListener(change -> {
			if (matrix != null)
				matrix.setColumnWidth(sliderColumnSize.getValue());
		});

		sliderRowSize.addChangeListener(change -> {
			if (matrix != null)
				matrix.setRowHeight(sliderRowSize.getValue());
		});

		// Both combo boxes get every drill-down except NONE, in enum order.
		for (DrillDown d : DrillDown.values()) {
			if (d == DrillDown.NONE)
				continue;

			comboBoxColumns.addItem(d);
			comboBoxRows.addItem(d);
		}
		// The defaults are chosen before the selection actions are attached below, so filling the
		// boxes starts no computation.
		comboBoxColumns.setSelectedItem(DrillDown.CONTENDING_METHOD);
		comboBoxRows.setSelectedItem(DrillDown.OWNER_METHOD);

		comboBoxMatrixEval.setModel(new ComboBoxModel(Arrays.asList(
			MATRIX_EVAL_GLOBAL_TOTAL,
			MATRIX_EVAL_GLOBAL_MAX_ELEMENT,
			MATRIX_EVAL_COLUMN_TOTAL,
			MATRIX_EVAL_COLUMN_MAX_ELEMENT)));

		// Only the two drill-downs and the evaluation mode rebuild the matrix; size and grid
		// settings are applied to the existing one.
		comboBoxColumns.addItemSelectedAction(event -> computeMatrix());
		comboBoxRows.addItemSelectedAction(event -> computeMatrix());
		comboBoxMatrixEval.addItemSelectedAction(event -> computeMatrix());

		// Only the height of whatever view the column header holds is overridden, so headers are
		// always COL_HEADER_HEIGHT tall while keeping their natural width.
		scrollPaneMatrix.setColumnHeader(new JViewport() {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				d.height = COL_HEADER_HEIGHT;
				return d;
			}
		});

		// zooming into the matrix -> change row/col size using Ctrl-MouseWheel
		scrollPaneMatrix.addMouseWheelListener(m -> {
			// Wheel rotation is negative when scrolling up, so each notch up adds 1 to both sizes
			// (25 becomes 26) and each notch down subtracts 1. The sliders clamp the value to
			// their range, and their change listeners then resize the matrix. Without Ctrl, or
			// before a matrix exists, the event is not consumed.
			if (matrix != null && m.isControlDown()) {
				m.consume();
				sliderColumnSize.setValue(sliderColumnSize.getValue() - m.getWheelRotation());
				sliderRowSize.setValue(sliderRowSize.getValue() - m.getWheelRotation());
			}
		});
	}

	/**
	 * Must be called before computeMatrix, which does nothing while main is null.
	 */
	public void setParentComponent(MainViewTopComponent main) {
		this.main = main;
	}

	/**
	 * Called from the combo box actions on the event thread; returns without any change when there
	 * is no parent or no cached contention list yet.
	 */
	public void computeMatrix() {
		if (main == null || main.getCachedContentions() == null)
			return;

		// Cancel a previous worker if it's still running; cancel runs its done() at once
		if (worker != null && !worker.isDone()) {
			// cancel(true) also interrupts the background thread if it is running; any result it
			// still produces is dropped, because get() then reports a cancellation.
			worker.cancel(true);
			// Detaching the listener keeps late progress events from the cancelled worker off the
			// shared bar.
			worker.removePropertyChangeListener(progressListener);
		}

		// The progress bar is added before the worker starts, after the cancel so that the
		// cancelled worker's done() cannot remove it, and is removed in the worker's done(),
		// whether it succeeds, fails or is cancelled.
		statusBar.addItem(0, statusBarProgressBarMatrix);

		// All settings are read here on the event thread and handed to the worker, so
		// doInBackground never touches the Swing controls.
		DrillDown colDrillDown = comboBoxColumns.getSelectedItem();
		DrillDown rowDrillDown = comboBoxRows.getSelectedItem();
		List<Contention> cachedContentions = main.getCachedContentions();
		EnumSet<Group> selectedGroups = main.getCurrentGroupSelection();
		// With only the four mode strings in the model, at most one flag is true; the worker
		// checks them in this order and uses the first true one.
		boolean evalGlobalTotal = MATRIX_EVAL_GLOBAL_TOTAL.equals(comboBoxMatrixEval.getSelectedItem());
		boolean evalGlobalMax = MATRIX_EVAL_GLOBAL_MAX_ELEMENT.equals(comboBoxMatrixEval.getSelectedItem());
		boolean evalColTotal = MATRIX_EVAL_COLUMN_TOTAL.equals(comboBoxMatrixEval.getSelectedItem());
		boolean evalColMax = MATRIX_EVAL_COLUMN_MAX_ELEMENT.equals(comboBoxMatrixEval.getSelectedItem());

		// The group selection is cloned so later changes to the parent's selection cannot affect a
		// running computation; the contention list is passed as is.
		worker = new MatrixWorker(colDrillDown, rowDrillDown, cachedContentions, selectedGroups.clone(), evalGlobalTotal, evalGlobalMax, evalColTotal, evalColMax);
		worker.addPropertyChangeListener(progressListener);
		worker.execute();
	}

	/**
	 * Orders rows and then columns by descending sum with an insertion sort: each new sum is
	 * placed into a sorted list by binary search, and the row or column is moved to that position.
	 * For row sums 0.2, 0.5, 0.1 the list becomes [0.2], then [0.5, 0.2] with row 1 moved to 0,
	 * then [0.5, 0.2, 0.1] with row 2 left at 2.
	 */
	private void sortMatrix(Matrix m, ProgressCallback callback) {
		// Progress counts rows first and then columns against one total, so the caller can map it
		// to a single range.
		int totalProgress = m.getRowCount() + m.getColumnCount();

		// RowToModel and ColumnToModel are 1:1 mappings, so we can use the helper methods if we take care which mapping we want (view or model)

		Comparator<Double> cmp = (d1, d2) -> -d1.compareTo(d2); // b->a

		// rows
		List<Double> rows = new ArrayList<>(m.getRowCount());
		for (int row = 0; row < m.getRowCount(); row++) {
			double rowSum = m.getRowSum(row);
			// The reversed comparator keeps the list descending; an equal sum yields the index of
			// a matching entry, and the new one is inserted in front of it.
			int index = Collections.binarySearch(rows, rowSum, cmp);
			if (index < 0) index = -index - 1; // element is not in list -> returns a negative value with -index-1 = index to place element to maintain list sortedness
			rows.add(index, rowSum);
			m.moveRow(row, index); // guaranteed to be a model index
			callback.progressChanged(row, totalProgress);
		}

		// cols
		int halfProgress = m.getRowCount();
		// move column 0 (rows header) to first position
		m.moveColumn(m.convertColumnIndexToView(0), 0);
		List<Double> cols = new ArrayList<>(m.getColumnCount());
		// Column 0 holds the row names and is skipped; insertion positions are shifted by one so
		// the sorted columns start after it.
		for (int col = 1; col < m.getColumnCount(); col++) {
			double colSum = m.getColumnSum(col);
			int index = Collections.binarySearch(cols, colSum, cmp);
			if (index < 0) index = -index - 1;
			cols.add(index, colSum);
			m.moveColumn(col, index + 1); // guaranteed to be a model index -- +1 because of the header 0th column
			// Continues after the row share, so the last report is rows plus columns minus one.
			callback.progressChanged(halfProgress + col, totalProgress);
		}
	}

	/**
	 * Matches a column child's key to a row key. The two aggregators are filled by separate
	 * replays, so keys for the same item need not be the same instance; stacks and methods go
	 * through DeepEqualityChecker and other keys through equals. Two nulls match by identity, and
	 * a null against a non-null gives false.
	 */
	private boolean itemsAreEqual(Object o1, Object o2) {
		if (o1 == o2)
			return true;

		if (o1 instanceof JavaStack)
			return DeepEqualityChecker.areEqual((JavaStack)o1, (JavaStack)o2);

		if (o1 instanceof JavaMethod)
			return DeepEqualityChecker.areEqual((JavaMethod)o1, (JavaMethod)o2);

		return Objects.equals(o1, o2);
	}

	/**
	 * Receives a progress count and the total it runs to; sortMatrix reports through it.
	 */
	private interface ProgressCallback {
		void progressChanged(int progress, int total);
	}

	/**
	 * Builds the matrix off the event thread from the values read in computeMatrix; done()
	 * installs the result on the event thread.
	 */
	private class MatrixWorker extends SwingWorker<Matrix, Object> {

		/**
		 * colAggregator has two levels, a column item and then a row item under it; rowAggregator
		 * has one level of row items.
		 */
		private final Aggregator colAggregator;
		private final Aggregator rowAggregator;
		private final List<Contention> cachedContentions;
		private final EnumSet<Group> selectedGroups;

		private final boolean evalGlobalTotal;
		private final boolean evalGlobalMax;
		private final boolean evalColTotal;
		private final boolean evalColMax;

		/**
		 * Written in doInBackground from the column pass and read in done() only after get()
		 * succeeds.
		 */
		private long unaccountedContentionTime = 0;

		/**
		 * Runs on the event thread inside computeMatrix, so main is used here rather than in the
		 * background.
		 */
		private MatrixWorker(DrillDown colDrillDown, DrillDown rowDrillDown, List<Contention> cachedContentions, EnumSet<Group> selectedGroups, boolean evalGlobalTotal, boolean evalGlobalMax, boolean evalColTotal, boolean evalColMax) {
			assert evalGlobalTotal || evalGlobalMax || evalColTotal || evalColMax;

			// columns are aggregated over both drill downs, rows over the row drill down only
			colAggregator = main.createAggregator(Arrays.asList(colDrillDown, rowDrillDown));
			rowAggregator = main.createAggregator(Arrays.asList(rowDrillDown));
			this.cachedContentions = cachedContentions;
			this.selectedGroups = selectedGroups;
			this.evalGlobalTotal = evalGlobalTotal;
			this.evalGlobalMax = evalGlobalMax;
			this.evalColTotal = evalColTotal;
			this.evalColMax = evalColMax;
		}

		@Override
		protected Matrix doInBackground() throws Exception {
			// We perform two iterations over the contention data:
			// the first one fills the column aggregator, the second one fills the row aggregator

			unaccountedContentionTime = performCachedAnalysis(colAggregator, (progress, outOf) -> setProgress(progress * 50 / outOf));
			// The first pass maps to 0..50 and this one to 50..100; with 30 of 60 contentions
			// replayed they set 25 and 75. This pass's unaccounted time is discarded, and only the
			// column pass's value is reported.
			performCachedAnalysis(rowAggregator, (progress, outOf) -> setProgress(progress * 50 / outOf + 50));

			// One matrix column per top-level column item and one row per row item; data column 0
			// holds the row names, so the column arrays are one longer, and colSums[0] and
			// columnMaxima[0] stay 0.
			final int cols = colAggregator.children().size();
			final int rows = rowAggregator.children().size();
			// one additional column for row headers (0 column)
			Object[][] data = new Object[rows][cols+1];
			double[] colSums = new double[cols+1];
			double[] rowSums = new double[rows];
			String[] colToolTips = new String[cols+1];
			// Column 0 is the row-name column and gets an empty tooltip.
			colToolTips[0] = "";
			Visitor visitor = new Visitor(false);

			// preprocessing for Global with Maximum-Element

			long globalMaximum = -1;

			// A column whose total is not above the current maximum is skipped without looking at
			// its cells, which relies on no cell exceeding its column's total. The maximum stays
			// -1 only when there are no cells, and then nothing is divided by it.
			if (evalGlobalMax) {
				// find maximum attached time over all matrix elements (global)
				for (Map.Entry<?, Aggregator> colEntry : colAggregator.children().entrySet()) {
					if (colEntry.getValue().statistic().getSum() > globalMaximum) {
						for (Map.Entry<?, Aggregator> childOfColEntry : colEntry.getValue().children().entrySet()) {
							if (childOfColEntry.getValue().statistic().getSum() > globalMaximum)
								globalMaximum = childOfColEntry.getValue().statistic().getSum();
						}
					}
				}
			}

			// preprocessing for Per-Column with Maximum-Element

			long[] columnMaxima = new long[cols+1]; // maxima for all columns (index 0 is default value 0 for row header)

			// col starts at 1 to line up with the data columns. This loop and the main loop walk
			// the same unchanged map, so both see the columns in the same order; a column without
			// children keeps -1, and no cell divides by it.
			if (evalColMax) {
				// find maximum attached time over all matrix elements PER COLUMN (local)
				int col = 1;
				for (Map.Entry<?, Aggregator> colEntry : colAggregator.children().entrySet()) {
					long columnMaximum = -1;
					for (Map.Entry<?, Aggregator> childOfColEntry : colEntry.getValue().children().entrySet())
						if (childOfColEntry.getValue().statistic().getSum() > columnMaximum)
							columnMaximum = childOfColEntry.getValue().statistic().getSum();

					columnMaxima[col] = columnMaximum;
					col++;
				}
			}

			// create first column (row headers) and all branches under first-level rows

			// row headers
			int row = 0;
			// Row i is the i-th key of rowAggregator's map, and the main loop scans the same map
			// in the same order, so its row counter lands on this name's row. A null key is shown
			// as "null".
			for (Object rowItem : rowAggregator.children().keySet()) {
				String rowName = rowItem == null ? "null" : rowAggregator.accept(visitor, rowItem).getName();
				data[row][0] = rowName;
				row++;
			}
			
			// main data
			int col = 1;
			// Each column child is matched against the row keys by a linear scan, so the work
			// grows with columns times children times rows. Cells with no matching child stay
			// null, and a child that matches no row is dropped.
			for (Map.Entry<?, Aggregator> colEntry : colAggregator.children().entrySet()) {
				// column header
				colToolTips[col] = colEntry.getKey() == null ? "null" : colAggregator.accept(visitor, colEntry.getKey()).getName();

				// find rows under top-level column entry
				// ... to fill matrix cell data and column totals

				// column aggregator has no children -> let the column remain null
				if (colEntry.getValue() != null) {
					for (Map.Entry<?, Aggregator> childOfColEntry : colEntry.getValue().children().entrySet()) {
						// The row counter restarts for each child and stops at the matching row
						// through the break below.
						row = 0;
						for (Map.Entry<?, Aggregator> rowEntry : rowAggregator.children().entrySet()) {
							if (itemsAreEqual(childOfColEntry.getKey(), rowEntry.getKey())) {
								// found row matching value from col aggregator child
								assert data[row][col] == null;

								// assuming all tracing data is consistent:
								// - row contentions cannot be larger than column contentions
								// - contention time of each row total <= contention time of each col (row/col: independent of their matching elem)

								double value = 0;
								// For a cell of 30 in a column of 60, with 200 over all columns, a
								// global maximum of 50 and a column maximum of 40, the four modes
								// give 0.15, 0.6, 0.5 and 0.75.
								if (evalGlobalTotal) {
									// value: x / sum_over_all_cols(column_contention)
									value = (double)childOfColEntry.getValue().statistic().getSum() / colAggregator.statistic().getSum();
								} else if (evalGlobalMax) {
									// value: x / max_over_all(col:max_over_all(row)))
									value = (double)childOfColEntry.getValue().statistic().getSum() / globalMaximum;
								} else if (evalColTotal) {
									// value: x / column_contention ... assuming point 1. above
									value = (double)childOfColEntry.getValue().statistic().getSum() / colEntry.getValue().statistic().getSum();
								} else if (evalColMax) {
									// value: x / max_of_all_cells_of_this_column
									value = (double)childOfColEntry.getValue().statistic().getSum() / columnMaxima[col];
								}

								// The sums add the scaled values, not raw times, and go to Matrix
								// along with the data.
								data[row][col] = value;
								colSums[col] += value;
								rowSums[row] += value;
								break;
							}
							row++;
						}
					}
				}

				col++;
			}
			
			Matrix m = new Matrix(data, colSums, rowSums, colToolTips, COL_HEADER_HEIGHT, ROW_HEADER_WIDTH);
			// Sorting reports on its own 0..100 scale, so the bar starts again from 0 after the
			// two replay passes have reached 100.
			sortMatrix(m, (progress, outOf) -> setProgress(progress * 100 / outOf));
			return m;
		}

		/**
		 * Replays every cached contention through a filter that passes only the selected groups
		 * into agg, and returns the unaccounted time the filter reports.
		 */
		private long performCachedAnalysis(Aggregator agg, ContentionCacher.ProgressCallback callback) {
			GroupContentionFilter groupFilter = new GroupContentionFilter(agg, selectedGroups);
			ContentionCacher.replay(cachedContentions, groupFilter, callback);
			return groupFilter.unaccountedContentionTime();
		}

		/**
		 * Runs on the event thread after success, failure or cancellation. A cancel only skips
		 * installing a matrix; any other failure also skips it and is rethrown wrapped in a
		 * RuntimeException once the finally block has removed the progress bar.
		 */
		@Override
		protected void done() {
			boolean cancelled = false;

			try {
				try {
					// matrix is assigned only on success; after a failure or a cancel, the
					// previous matrix stays on screen.
					matrix = get();
				} catch (ExecutionException e) {
					// Rethrowing the cause sends a task exception to the catch blocks below, where
					// it counts as a cancel if it is a CancellationException and as a failure
					// otherwise.
					throw e.getCause();
				}
			} catch (CancellationException e) {
				// indicate outer finally block that method was aborted in between
				cancelled = true;
			} catch (Throwable e) {
				// no matrix was built, so the finally block shows none, as for a cancel
				cancelled = true;
				throw new RuntimeException(e);
			} finally {
				if (!cancelled) {
					assert matrix != null;
					assert !isCancelled();

					// The new matrix takes the current slider and checkbox values, because their
					// listeners only reached the matrix that existed when they fired.
					matrix.setColumnWidth(sliderColumnSize.getValue());
					matrix.setRowHeight(sliderRowSize.getValue());
					matrix.setShowGrid(checkBoxShowGrid.isSelected());

					scrollPaneMatrix.setViewportView(matrix);

					// Reported only together with installing a matrix, so the parent's value
					// belongs to the matrix on screen.
					main.setUnaccountedContentionTime(unaccountedContentionTime);
				}

				// Removed on every outcome; for a cancel from computeMatrix this happens before
				// the new run adds the bar again.
				statusBar.removeItem(statusBarProgressBarMatrix);
			}
		}
	}
	
	// Code automatically generated by UI builder ================================================================

	private JCheckBox checkBoxShowGrid;
	private ComboBox<DrillDown> comboBoxColumns;
	private ComboBox<String> comboBoxMatrixEval;
	private ComboBox<DrillDown> comboBoxRows;
	/**
	 * The settings grid sits inside panelAlignmentHelper, which is the view of scrollPaneSettings.
	 */
	private JPanel jPanel3;
	private JLabel labelColumnData;
	private JLabel labelColumnSize;
	private JLabel labelEvaluation;
	private JLabel labelRowData;
	private JLabel labelRowSize;
	private JPanel panelAlignmentHelper;
	private JScrollPane scrollPaneMatrix;
	private JScrollPane scrollPaneSettings;
	private JSlider sliderColumnSize;
	private JSlider sliderRowSize;

	/**
	 * Called from the constructor before any listener is attached, so the initial slider and
	 * checkbox values set here trigger no handler.
	 */
	private void initComponents() {

		scrollPaneMatrix = new JScrollPane();
		scrollPaneSettings = new JScrollPane();
		panelAlignmentHelper = new JPanel();
		jPanel3 = new JPanel();
		labelColumnData = new JLabel();
		comboBoxColumns = new ComboBox<>();
		labelColumnSize = new JLabel();
		sliderColumnSize = new JSlider();
		labelRowData = new JLabel();
		comboBoxRows = new ComboBox<>();
		labelRowSize = new JLabel();
		sliderRowSize = new JSlider();
		labelEvaluation = new JLabel();
		comboBoxMatrixEval = new ComboBox<>();
		checkBoxShowGrid = new JCheckBox();

		// The settings row never scrolls vertically and draws no borders, so any overflow shows
		// only as horizontal scrolling.
		scrollPaneSettings.setBorder(null);
		scrollPaneSettings.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		scrollPaneSettings.setViewportBorder(null);

		// Left-aligned with no gaps, so the settings grid keeps its preferred size at the left
		// edge.
		panelAlignmentHelper.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		jPanel3.setLayout(new GridBagLayout());

		// The label text is read from the resource bundle under this key.
		org.openide.awt.Mnemonics.setLocalizedText(labelColumnData, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.labelColumnData.text")); // NOI18N
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jPanel3.add(labelColumnData, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(comboBoxColumns, gridBagConstraints);

		org.openide.awt.Mnemonics.setLocalizedText(labelColumnSize, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.labelColumnSize.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		// The size labels, sliders and grid checkbox are pinned to grid row 1 by explicit
		// coordinates; the other controls use relative placement.
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 5);
		jPanel3.add(labelColumnSize, gridBagConstraints);

		// A minimum of 1 keeps cells from shrinking to zero; the maximum stays at JSlider's
		// default of 100, and 25 is the start size.
		sliderColumnSize.setMinimum(1);
		sliderColumnSize.setValue(25);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(sliderColumnSize, gridBagConstraints);

		org.openide.awt.Mnemonics.setLocalizedText(labelRowData, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.labelRowData.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(labelRowData, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(comboBoxRows, gridBagConstraints);

		org.openide.awt.Mnemonics.setLocalizedText(labelRowSize, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.labelRowSize.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(labelRowSize, gridBagConstraints);

		sliderRowSize.setMinimum(1);
		sliderRowSize.setValue(25);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(sliderRowSize, gridBagConstraints);

		org.openide.awt.Mnemonics.setLocalizedText(labelEvaluation, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.labelEvaluation.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(labelEvaluation, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(comboBoxMatrixEval, gridBagConstraints);

		// The grid starts on, and done() copies this state onto each new matrix.
		checkBoxShowGrid.setSelected(true);
		org.openide.awt.Mnemonics.setLocalizedText(checkBoxShowGrid, org.openide.util.NbBundle.getMessage(MatrixPanel.class, "MatrixPanel.checkBoxShowGrid.text")); // NOI18N
		checkBoxShowGrid.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				checkBoxShowGridActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.insets = new Insets(0, 5, 0, 5);
		jPanel3.add(checkBoxShowGrid, gridBagConstraints);

		panelAlignmentHelper.add(jPanel3);

		scrollPaneSettings.setViewportView(panelAlignmentHelper);

		// Both scroll panes share the width between container gaps; vertically the settings stay
		// at their preferred height on top, and the matrix takes the remaining height, preferring
		// 525.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(scrollPaneMatrix)
				.addComponent(scrollPaneSettings))
				.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(scrollPaneSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(scrollPaneMatrix, GroupLayout.DEFAULT_SIZE, 525, Short.MAX_VALUE)
				.addContainerGap())
				);
	}

	/**
	 * Applies the checkbox to the matrix on screen; a matrix built later reads the checkbox in
	 * done().
	 */
	private void checkBoxShowGridActionPerformed(ActionEvent evt) {
		if (matrix != null)
			matrix.setShowGrid(checkBoxShowGrid.isSelected());
	}
}
