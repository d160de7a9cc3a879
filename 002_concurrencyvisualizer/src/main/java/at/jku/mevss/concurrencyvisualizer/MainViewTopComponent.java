/*
 * Builds a NetBeans window that analyses lock-contention data read from a file or a socket. It
 * shows the results in a drill-down outline, a CCTree tab and a matrix tab. Each analysis runs in
 * a SwingWorker. The first run streams the input through a handler chain and a filter chain into
 * an Aggregator and caches the time-span-filtered contentions; later runs replay that cache
 * through a fresh group filter unless a re-read is forced. The drill-down, group, marker and
 * preference controls all end in startAnalysis or runComputation, whose pending flags limit
 * recomputation to the selected tab. The outline's selection fills an HTML detail pane through
 * Lookup results, and the shared status bar is refilled on activation and cleared when the window
 * is hidden.
 */
package at.jku.mevss.concurrencyvisualizer;

import at.jku.mevss.concurrencyvisualizer.cct.CCTreePanel;
import at.jku.mevss.concurrencyvisualizer.contentiondata.io.ContentionChannelReader;
import at.jku.mevss.concurrencyvisualizer.drilldownoutline.DrillDownOutlinePanel;
import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventHandler;
import at.jku.mevss.concurrencyvisualizer.handler.ContentionEventVisualizeHandler;
import at.jku.mevss.concurrencyvisualizer.handler.TraceEventVisualizeHandler;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.marker.MarkerSupport;
import at.jku.mevss.concurrencyvisualizer.matrix.MatrixPanel;
import at.jku.mevss.concurrencyvisualizer.options.ClassNamesPanel;
import at.jku.mevss.concurrencyvisualizer.options.SocketConnectionPanel;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBox;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBoxModel;
import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;
import at.jku.mevss.concurrencyvisualizer.util.InputFileUtil;
import at.jku.mevss.concurrencyvisualizer.util.LayoutUtil;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbPreferences;
import org.openide.windows.TopComponent;

import sun.evtracing.parser.TraceParser;
import sun.evtracing.parser.metadata.JavaClass;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.processing.ProgressCallback;
import sun.evtracing.processing.TraceEventHandler;
import sun.evtracing.processing.TraceEventMetadataResolveHandler;
import sun.evtracing.processing.TraceEventReorderHandler;
import sun.evtracing.processing.TraceProcessor;
import sun.evtracing.processing.io.TraceDataChannelReader;
import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.aggregator.ContentionCacher;
import sun.evtracing.processing.statistics.aggregator.GroupContentionFilter;
import sun.evtracing.processing.statistics.aggregator.NegativeDurationContentionFilter;
import sun.evtracing.processing.statistics.aggregator.TimeSpanContentionFilter;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;
import sun.evtracing.processing.statistics.metadata.JavaClassStack;
import sun.evtracing.processing.statistics.metadata.JavaObject;
import sun.evtracing.processing.statistics.metadata.JavaObjectStack;

/**
 * Editor window for one analysis input. The no-argument constructor builds and wires the widgets.
 * The File constructor adds a file, drill-down exclusions and an immediate analysis. The host/port
 * constructor opens a connection dialog and starts analysing once a channel arrives.
 */
@TopComponent.Description(
		preferredID = "MainViewTopComponent",
		persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED)
@SuppressWarnings({"serial", "preview"})
public final class MainViewTopComponent extends TopComponent implements LookupListener {

	// Static, so it is shared by every instance: ticking Simple View in one window changes the
	// mode for all of them, and componentActivated repaints a window whose own check box no longer
	// matches the flag.
	private static boolean simpleViewEnabled = false;

    /**
     * Refers to whether the "simple view" is enabled.<br>
     * Tells e.g. a {@link JavaStack} renderer whether to use simple or expression (read: few details or many details) mode.
     */
    public static boolean isSimpleViewEnabled() {
        return simpleViewEnabled;
    }

	/**
	 * Is not {@code null} if the Concurrency Visualization is done over a
	 * socket connection, instead of a file.
	 */
	private SocketChannel socketChannel = null;

	// Preferences node of the module that holds ClassNamesPanel; the aggregation configuration,
	// the condition-wait pattern, the marker literals and the socket update period are read from
	// it when an analysis runs, so a change applies to the next run.
	private final Preferences options = NbPreferences.forModule(ClassNamesPanel.class);
	// Preference events arrive on the preferences' own event thread; the work is handed to the
	// Swing thread, which owns the pending flags, the worker and the components.
	private final PreferenceChangeListener optionsListener = (e) -> SwingUtilities.invokeLater(() -> {
		// A changed condition-wait pattern changes how contentions are classified while reading,
		// so a file must be parsed again rather than replayed from the cache; socket input is left
		// out because doInBackground only honours the re-read flag for files.
		if (ClassNamesPanel.COND_WAIT_PREF.equals(e.getKey()) && socketChannel == null) {
			readTraceFileAgain = true; // affects classification -> further input is needed
		}

		// All three views are marked stale; runComputation then rebuilds only the one on the
		// selected tab, and the others wait until their tab is selected.
		computeMatrixPending = true;
		computeCCTreePending = true;
		computeDrillDownPending = true;

		// A hidden window defers the work: componentActivated sees optionsChangePending and calls
		// runComputation then.
		if (isShowing()) {
			runComputation();
		} else {
			optionsChangePending = true;
		}
	});

	// Manages the drill-down combo boxes in panelComboBoxes; not final because the File
	// constructor replaces the instance built by the no-argument constructor. Lambdas read this
	// field when they run, so they use the replacement.
	private LayoutUtil.DrillDownHandler drillDownHandler;
	// Manages the group check boxes; its current selection goes into each AnalyzeWorker's group
	// filter.
	private final LayoutUtil.GroupHandler groupHandler;

	// Looked up once from the default Lookup and shared with other windows, so setStatusBar
	// refills it on activation and componentHidden clears it.
	private final StatusBar statusBar;
	private final JCheckBox statusBarCheckBoxSimpleView = new JCheckBox("Simple View");
	// Added at index 0 of the status bar when an AnalyzeWorker is constructed and removed in
	// done(); componentActivated adds it back while a worker is still running, because
	// setStatusBar clears the bar.
	private final JProgressBar statusBarProgressBarAnalysis = new JProgressBar();
	private final JLabel statusBarLabelInputTraceFile = new JLabel("No File");
	private final JLabel statusBarLabelAnalysisDuration = new JLabel("No Analysis");
	private final JLabel statusBarUnaccountedContentionTime = new JLabel("");

	// Non-null only while a socket window waits for its connection; it is set to null once a
	// channel is established, so activation, hiding and closing stop showing, hiding or disposing
	// the dialog from then on.
	private SocketConnectionFrame socketConnectionFrame = null;

	// Editor text of a marker combo box whenever NO_MARKER is selected or a typed marker could not
	// be parsed.
	private final String noMarkerText = "(select or enter)";

	// Once analysis starts, exactly one of inputFile and socketChannel is set, which
	// doInBackground asserts.
	private File inputFile = null;
	// Set when InputFileUtil recognises the file as contention data; such files and socket streams
	// go through ContentionChannelReader, other files through the trace parser chain.
	private boolean isContentionFile = false;

	// Lookup results from the drill-down outline, created in componentOpened and released in
	// componentClosed; resultChanged compares the event source with each of them to tell which
	// kind of selection changed.
	private Lookup.Result<JavaStack> siteLookup = null;
	private Lookup.Result<JavaObjectStack> blockerLookup = null;
	private Lookup.Result<JavaClassStack> blockerClassLookup = null;

	// Set when options change while the window is hidden; componentActivated clears it and catches
	// up.
	private boolean optionsChangePending = false;
	// Makes the next AnalyzeWorker read a file again instead of replaying cachedContentions; set
	// by marker changes and the condition-wait option, and cleared by doInBackground as it starts
	// reading.
	private boolean readTraceFileAgain = false;
	// Marks a tab's view as stale; runComputation recomputes only the selected tab's view and
	// clears its flag. The matrix and tree start pending since they were never computed, and every
	// successful analysis sets both again.
	private boolean computeMatrixPending = true;
	private boolean computeCCTreePending = true;
	private boolean computeDrillDownPending = false;
	// The latest worker; startAnalysis cancels a running one before replacing it, and a cancelled
	// worker's done() publishes nothing.
	private AnalyzeWorker analyzeWorker;
	// Contentions that passed the negative-duration and time-span filters in the last successful
	// read, before group filtering; null until the first analysis finishes and again after the
	// window closes. A non-null cache lets group and drill-down changes replay instead of
	// re-reading.
	private List<Contention> cachedContentions = null;
	// Filled from the first read only (doInBackground sets it while it is null) and loaded into
	// both marker combo boxes after the first analysis.
	private Set<Marker> markers = null;
	// Absolute start time of the first thread, also taken from the first read; typed markers are
	// offsets from it, and it stays -1 until then.
	private long firstThreadStartTime = -1L;
	// The marker bounds currently applied; each AnalyzeWorker gets their timestamps for its
	// TimeSpanContentionFilter, and the combo box listeners keep begin before end.
	private Marker currentTimeSpanBeginMarker = Marker.NO_MARKER;
	private Marker currentTimeSpanEndMarker = Marker.NO_MARKER;
	// Set once in done() to enable the CCTree and matrix tabs and load the marker models.
	private boolean firstAnalysisDone = false;

	private JCheckBox checkBoxShowFullStackInfo;
	private ComboBox<Marker> comboBoxTimeSpanBeginMarkers;
	private ComboBox<Marker> comboBoxTimeSpanEndMarkers;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JScrollPane jScrollPane2;
	private JSplitPane jSplitPane1;
	private JLabel labelDrillDown;
	private JLabel labelShowFilters;
	private JLabel labelShowGroups;
	private JLabel labelTimeSpan;
	private JLabel labelTimeSpanBegin;
	private JLabel labelTimeSpanEnd;
	private JPanel panelAlignmentHelper;
	private JPanel panelAlignmentHelper2;
	private CCTreePanel panelCCTreeTab;
	private JPanel panelComboBoxes;
	private DrillDownOutlinePanel panelDrillDownOutline;
	private JPanel panelDrillDownTab;
	private JPanel panelGroupCheckBoxes;
	private MatrixPanel panelMatrixTab;
	private JScrollPane scrollPaneDrillDown;
	private JScrollPane scrollPaneGroupCheckBoxes;
	private JScrollPane scrollPaneMarkerCheckBoxes;
	private JTabbedPane tabbedPane;
	private JTextPane textPaneAnalysisInfo;

	// Returns the cache published by the last successful analysis; null before the first one or
	// after the window closed.
	public List<Contention> getCachedContentions() {
		return cachedContentions;
	}

	public EnumSet<Group> getCurrentGroupSelection() {
		return groupHandler.getCurrentGroupSelection();
	}

	// Opens a file: the file type decides the reader and which drill-down levels are offered, and
	// an analysis starts at once with the default selection.
	public MainViewTopComponent(File inputFile) {
		this();

		this.inputFile = inputFile;
		// Decides both the exclusions below and which reader doInBackground uses.
		this.isContentionFile = InputFileUtil.isContentionFile(inputFile);

		statusBarLabelInputTraceFile.setText("File: " + inputFile.getAbsolutePath());
		setDisplayName(inputFile.getName());

		Set<DrillDown> exclusions = null;
		// Trace files offer no owner call chain or owner top method drill-down; contention files
		// pass null instead.
		if (!isContentionFile) exclusions = EnumSet.of(DrillDown.OWNER_CURRENT_CALL_CHAIN, DrillDown.OWNER_CURRENT_TOP_METHOD); // TODO: merge with DrillDownHandler
		// Replaces the handler built by the no-argument constructor so the exclusions take effect.
		// The callback is the same as there: start a fresh analysis, then, in a later Swing cycle,
		// fit the drill-down scroll pane to the changed combo boxes.
		drillDownHandler = new LayoutUtil.DrillDownHandler(panelComboBoxes, (i) -> {
			startAnalysis();
			SwingUtilities.invokeLater(() -> LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown));
		}, exclusions, Arrays.asList(DrillDown.GROUP, DrillDown.BLOCKER_CLASS, DrillDown.OWNER_METHOD, DrillDown.OWNER_SITE)); // TODO: extract in constant

		// Runs with the handler's initial selection; startAnalysis returns at once if that is
		// empty or begins with NONE.
		startAnalysis();
	}

	// Opens a live stream: nothing is analysed until the connection dialog reports a channel.
	public MainViewTopComponent(String hostname, int port) {
		this();

		statusBarLabelInputTraceFile.setText("Hostname: " + hostname + ":" + port);
		setDisplayName(hostname + ":" + port);

		// The dialog and its listener are built and shown from the Swing thread, and the listener
		// below changes Swing components directly.
		assert SwingUtilities.isEventDispatchThread();
		socketConnectionFrame = new SocketConnectionFrame(hostname, port);
		socketConnectionFrame.setLocationRelativeTo(this);
		socketConnectionFrame.addConnectionEstablishedListener((e) -> {
			// A null channel means no connection was made, so the window closes itself.
			socketChannel = socketConnectionFrame.getSocketChannel();

			if (socketChannel == null) {
				close();
			} else {
				// Make the Progress Bar indeterminate. Max value is unknown.
				statusBarProgressBarAnalysis.setIndeterminate(true);
				// The total size of a stream is unknown, so no percentage is painted; done() makes
				// the bar determinate and painted again.
				statusBarProgressBarAnalysis.setStringPainted(false);

				// disable the drill-down combo boxes
				synchronized (panelComboBoxes.getTreeLock()) {
					// The drill-down boxes stay disabled while the stream is read; done() enables
					// them again. Holding the AWT tree lock keeps the child list stable during the
					// loop.
					for (Component c : panelComboBoxes.getComponents()) {
						c.setEnabled(false);
					}
				}

				// socketChannel is now set, so the guard in startAnalysis passes and
				// doInBackground reads from the socket.
				startAnalysis();

				// With the reference dropped, componentActivated, componentHidden and
				// componentClosed no longer show, hide or dispose the dialog.
				socketConnectionFrame = null; // no longer needed
			}
		});
		socketConnectionFrame.setVisible(true);
	}

    // Builds and wires all widgets. On its own it sets no input, so startAnalysis returns early
    // until one of the other constructors supplies a file or channel.
    public MainViewTopComponent() {
        initComponents();
        setName(Bundle.CTL_MainViewTopComponent());

        // resize-listener to adjust the scrollbar part of the JScrollPanes in the group-filter section
        addComponentListener(new ComponentAdapter() {
        	@Override
        	public void componentResized(ComponentEvent e) {
        	    if (isShowing()) {
                    // asking isShowing()  to avoid time-consuming method calls to adjust the layout that is invisible anyway
        	        LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneGroupCheckBoxes);
        	        LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneMarkerCheckBoxes);
        	    }
        	}
        });

        // resize-listener to adjust the scrollbar part of the JScrollPane in the drill-down section
        panelDrillDownTab.addComponentListener(new ComponentAdapter() {
        	@Override
        	public void componentResized(ComponentEvent e) {
        		// The scrollbars are only fitted while the drill-down tab is on screen;
        		// componentShown below catches up when it becomes visible.
        		if (panelDrillDownTab.isShowing()) {
        			LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown);
        		}
        	};

        	@Override
        	public void componentShown(ComponentEvent e) {
        		LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown);
        	}
		});

        // Listen for option changes. When changed, the corresponding computation needs to be (re-)done!
        options.addPreferenceChangeListener(optionsListener);

        // Percentage text is painted for file input; the socket listener turns it off while the
        // bar is indeterminate.
        statusBarProgressBarAnalysis.setStringPainted(true);

        statusBarCheckBoxSimpleView.setSelected(simpleViewEnabled);
        statusBarCheckBoxSimpleView.addActionListener((e) -> {
        	// Writes the static flag, so other open windows change mode too; only this window's
        	// outline is repainted now, the others are repainted when activated.
        	simpleViewEnabled = statusBarCheckBoxSimpleView.isSelected();
        	panelDrillDownOutline.getOutline().repaint();
        });

        statusBar = Lookup.getDefault().lookup(StatusBar.class); // get StatusBar implementation :)
        setStatusBar();

        // Pass this component as parent to the tab panels.
        panelMatrixTab.setParentComponent(this);
        panelCCTreeTab.setParentComponent(this);

        // Switching tabs runs the deferred computation for the newly selected tab if its pending
        // flag is set.
        tabbedPane.addChangeListener((e) -> {
            runComputation();
        });
        // Indices follow the addTab order in initComponents: 0 drill-down, 1 CCTree, 2 matrix. The
        // last two stay disabled until the first analysis finishes in done().
        tabbedPane.setEnabledAt(1, false);
        tabbedPane.setEnabledAt(2, false);

        // Shown by resultChanged only while a call chain is displayed.
        checkBoxShowFullStackInfo.setVisible(false);

        // Default handler without exclusions; the File constructor replaces it.
        drillDownHandler = new LayoutUtil.DrillDownHandler(panelComboBoxes, (i) -> {
            startAnalysis();
            SwingUtilities.invokeLater(() -> LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown));
        }, Arrays.asList(DrillDown.GROUP, DrillDown.BLOCKER_CLASS, DrillDown.OWNER_METHOD, DrillDown.OWNER_SITE));
        // A group change keeps the cache and the time span, so the next drill-down run replays
        // cachedContentions through a new group filter instead of reading the input again. The max
        // same drill-down depth becomes one less than the number of selected levels, e.g. 3 for
        // four levels.
        groupHandler = new LayoutUtil.GroupHandler(panelGroupCheckBoxes, (e) -> {
            drillDownHandler.setMaxSameDrillDownDepth(drillDownHandler.getCurrentDrillDownSelection().size() - 1);
            computeMatrixPending = true;
            computeCCTreePending = true;
            computeDrillDownPending = true;

            runComputation();
        }, new Group[]{Group.Monitors, Group.MonitorWaitReentry, Group.NativeMonitors, Group.NativeMonitorsWaitReentry, Group.JavaUtilConcurrent, Group.JavaUtilConcurrentConditionalWaiting}); // TODO: constant

        // Until the first analysis supplies markers, each box offers only NO_MARKER.
        comboBoxTimeSpanBeginMarkers.setModel(new ComboBoxModel(Arrays.asList(Marker.NO_MARKER)));
        comboBoxTimeSpanEndMarkers.setModel(new ComboBoxModel(Arrays.asList(Marker.NO_MARKER)));

        comboBoxTimeSpanBeginMarkers.addActionListener((e) -> {
        	// "invokeLater" to show the default label after having cleared the comboBox
        	if (comboBoxTimeSpanBeginMarkers.getSelectedItem() == Marker.NO_MARKER) SwingUtilities.invokeLater(() -> ((JTextComponent) comboBoxTimeSpanBeginMarkers.getEditor().getEditorComponent()).setText(noMarkerText));

    		// Typing into the editable box makes the selected item a String, which differs from
    		// the current marker and makes the cast below throw; currentTimeSpanBeginMarker is
    		// then left unchanged and the text is parsed as a typed marker instead.
    		if (comboBoxTimeSpanBeginMarkers.getSelectedItem() != currentTimeSpanBeginMarker) {
    			try {
        			currentTimeSpanBeginMarker = (Marker) comboBoxTimeSpanBeginMarkers.getSelectedItem();
        			// Keeps begin before end by comparing with the current end's timestamp, even
        			// when that is NO_MARKER: begin 500 with end 300 clears the end, begin 300
        			// with end 500 keeps it.
        			if (currentTimeSpanBeginMarker != Marker.NO_MARKER && currentTimeSpanBeginMarker.timestamp >= currentTimeSpanEndMarker.timestamp) {
        				// reset the end marker if it is not after the begin marker
                		comboBoxTimeSpanEndMarkers.setSelectedItem(Marker.NO_MARKER);
                		currentTimeSpanEndMarker = Marker.NO_MARKER;
        			}

        			// The time-span filter runs before ContentionCacher in doInBackground, so the
        			// cache only holds contentions of the old span and the file must be read
        			// again.
        			readTraceFileAgain = true;
    				startAnalysis();
    			} catch (ClassCastException ex) {
    				@SuppressWarnings("unchecked")
					String newValue = (String) comboBoxTimeSpanBeginMarkers.getModel().getSelectedItem();

    				// createNewMarkerIn selects the parsed marker in this box; on a parse error it
    				// restores the editor text and the current marker stays in force.
    				createNewMarkerIn(comboBoxTimeSpanBeginMarkers, newValue, currentTimeSpanBeginMarker);
    			}
        	}
        });
        comboBoxTimeSpanEndMarkers.addActionListener((e) -> {
        	// "invokeLater" to show the default label after having cleared the comboBox
        	if (comboBoxTimeSpanEndMarkers.getSelectedItem() == Marker.NO_MARKER) SwingUtilities.invokeLater(() -> ((JTextComponent) comboBoxTimeSpanEndMarkers.getEditor().getEditorComponent()).setText(noMarkerText));

        	if (comboBoxTimeSpanEndMarkers.getSelectedItem() != currentTimeSpanEndMarker) {
        		try {
        			currentTimeSpanEndMarker = (Marker) comboBoxTimeSpanEndMarkers.getSelectedItem();
        			// Mirror of the begin check: end 300 with begin 500 clears the begin, end 500
        			// with begin 300 keeps it.
        			if (currentTimeSpanEndMarker != Marker.NO_MARKER && currentTimeSpanEndMarker.timestamp <= currentTimeSpanBeginMarker.timestamp) {
        				// reset the begin marker if it is not before the end marker
        				comboBoxTimeSpanBeginMarkers.setSelectedItem(Marker.NO_MARKER);
                		currentTimeSpanBeginMarker = Marker.NO_MARKER;
        			}

        			// Re-read for the same reason as a begin change: the cache only covers the old
        			// span.
        			readTraceFileAgain = true;
    				startAnalysis();
        		} catch (ClassCastException ex) {
    				@SuppressWarnings("unchecked")
					String newValue = (String) comboBoxTimeSpanEndMarkers.getModel().getSelectedItem();

    				// Same handling of typed text as for the begin box.
    				createNewMarkerIn(comboBoxTimeSpanEndMarkers, newValue, currentTimeSpanEndMarker);
        		}
        	}
        });

        // Escape drops typed text: the editor shows the applied marker again and focus moves to
        // the combo box's parent.
        final JTextComponent textComponentBegin = (JTextComponent) comboBoxTimeSpanBeginMarkers.getEditor().getEditorComponent();
        textComponentBegin.addKeyListener(new KeyAdapter() {
        	@Override
        	public void keyPressed(KeyEvent e) {
        		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        			textComponentBegin.setText(currentTimeSpanBeginMarker.toString());
        			comboBoxTimeSpanBeginMarkers.getParent().requestFocus();
        		}
        	}
		});

        final JTextComponent textComponentEnd = (JTextComponent) comboBoxTimeSpanEndMarkers.getEditor().getEditorComponent();
        textComponentEnd.addKeyListener(new KeyAdapter() {
        	@Override
        	public void keyPressed(KeyEvent e) {
        		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
        			textComponentEnd.setText(currentTimeSpanEndMarker.toString());
        			comboBoxTimeSpanEndMarkers.getParent().requestFocus();
        		}
        	}
		});

        // TODO: Restore border after mouse release
        final Border labelShowFiltersBorder = BorderFactory.createEmptyBorder(3, 3, 3, 3);
        // Kept in a variable so mouseExited can put it back after the raised bevel shown on hover.
        labelShowFilters.setBorder(labelShowFiltersBorder);

        labelShowFilters.addMouseListener(new MouseAdapter() {
        	@Override
			public void mouseClicked(MouseEvent e) {
        		// Both filter rows are toggled together, as the assert checks; the new state is
        		// the opposite of the current one.
        		boolean visible = scrollPaneGroupCheckBoxes.isVisible();
        		assert visible == scrollPaneMarkerCheckBoxes.isVisible();
        		visible = !visible;

        		setFiltersVisible(visible);
			}

        	@Override
			public void mouseEntered(MouseEvent e) {
				labelShowFilters.setBorder(BorderFactory.createRaisedSoftBevelBorder());
			}

        	@Override
			public void mouseExited(MouseEvent e) {
				labelShowFilters.setBorder(labelShowFiltersBorder);
			}
		});
        // Filters start collapsed.
        setFiltersVisible(false);
    }

    // Shows or hides the group and marker rows together and switches the toggle label's text.
    // revalidate only queues a new layout, so fitting the scrollbars is posted to a later Swing
    // cycle, after the new sizes exist.
    private void setFiltersVisible(boolean visible) {
		scrollPaneGroupCheckBoxes.setVisible(visible);
		scrollPaneMarkerCheckBoxes.setVisible(visible);
		labelShowFilters.setText(visible ? "^" : "> Show Filters");

		this.revalidate();

        SwingUtilities.invokeLater(() -> {
            LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneGroupCheckBoxes);
            LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneMarkerCheckBoxes);
        });
	}

	// Turns typed text into a marker. The text after the last '@' is the time and the trimmed text
	// before it is the name: "lock a@b@x" gives name "lock a@b" and time "x". Without '@' the
	// whole text is the time and the name is Custom. The parsed time is relative to the first
	// thread start, so the marker stores it both as given and shifted by firstThreadStartTime,
	// which is still -1 before the first analysis.
	private void createNewMarkerIn(ComboBox<Marker> comboBoxMarker, String newValue, Marker previousMarker) {
		String name = "Custom";
		String timeString = newValue;
		if (newValue.contains("@")) {
			name = newValue.substring(0, newValue.lastIndexOf('@')).trim();
			timeString = newValue.substring(newValue.lastIndexOf('@') + 1);
		}

		try {
			// parse the passed-in time-string (relative to the first thread start)
			final long timeUntilMarker = TimeStringUtil.parse(timeString);

			// create a new marker with the given name at the absolute timestamp
			final long timestamp = timeUntilMarker + firstThreadStartTime;
			// The absolute timestamp feeds the time-span filter, the relative one is kept
			// alongside it.
			final Marker m = new Marker(name, timestamp, timeUntilMarker);
			// Selecting the new marker makes it the box's item, so the action listener now sees a
			// Marker rather than a String.
			comboBoxMarker.setSelectedItem(m);
		} catch (IllegalArgumentException ex) {
			((JTextComponent) comboBoxMarker.getEditor().getEditorComponent()).setText(previousMarker == Marker.NO_MARKER ? noMarkerText : previousMarker.toString());
		}
	}

	// Creates and lays out the widgets with GroupLayout. The addTab order fixes the tab indices
	// used elsewhere. The drill-down tab stacks the drill-down combo row, a vertical split of
	// outline above HTML detail pane, and the full-stack check box.
	private void initComponents() {

        tabbedPane = new JTabbedPane();
        panelDrillDownTab = new JPanel();
        jSplitPane1 = new JSplitPane();
        jScrollPane2 = new JScrollPane();
        textPaneAnalysisInfo = new JTextPane();
        panelDrillDownOutline = new at.jku.mevss.concurrencyvisualizer.drilldownoutline.DrillDownOutlinePanel();
        jPanel1 = new JPanel();
        checkBoxShowFullStackInfo = new JCheckBox();
        panelAlignmentHelper = new JPanel();
        scrollPaneDrillDown = new JScrollPane();
        jPanel2 = new JPanel();
        labelDrillDown = new JLabel();
        panelComboBoxes = new JPanel();
        panelCCTreeTab = new at.jku.mevss.concurrencyvisualizer.cct.CCTreePanel();
        panelMatrixTab = new at.jku.mevss.concurrencyvisualizer.matrix.MatrixPanel();
        scrollPaneGroupCheckBoxes = new JScrollPane();
        jPanel3 = new JPanel();
        labelShowGroups = new JLabel();
        panelGroupCheckBoxes = new JPanel();
        scrollPaneMarkerCheckBoxes = new JScrollPane();
        jPanel4 = new JPanel();
        labelTimeSpanBegin = new JLabel();
        comboBoxTimeSpanBeginMarkers = new ComboBox();
        labelTimeSpanEnd = new JLabel();
        comboBoxTimeSpanEndMarkers = new ComboBox();
        labelTimeSpan = new JLabel();
        labelShowFilters = new JLabel();
        panelAlignmentHelper2 = new JPanel();

        tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);

        // 400 pixels for the outline; in a vertical split the left component is the top one.
        jSplitPane1.setDividerLocation(400);
        jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);

        textPaneAnalysisInfo.setEditable(false);
        // HTML, so resultChanged can fill it with the tables from DisplayUtil.createHtmlTable.
        textPaneAnalysisInfo.setContentType("text/html"); // NOI18N
        jScrollPane2.setViewportView(textPaneAnalysisInfo);

        jSplitPane1.setRightComponent(jScrollPane2);
        jSplitPane1.setLeftComponent(panelDrillDownOutline);

        checkBoxShowFullStackInfo.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxShowFullStackInfo, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.checkBoxShowFullStackInfo.text")); // NOI18N
        checkBoxShowFullStackInfo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkBoxShowFullStackInfoActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout panelAlignmentHelperLayout = new javax.swing.GroupLayout(panelAlignmentHelper);
        panelAlignmentHelper.setLayout(panelAlignmentHelperLayout);
        panelAlignmentHelperLayout.setHorizontalGroup(
            panelAlignmentHelperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 100, Short.MAX_VALUE)
        );
        panelAlignmentHelperLayout.setVerticalGroup(
            panelAlignmentHelperLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(checkBoxShowFullStackInfo)
                    .addComponent(panelAlignmentHelper, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(checkBoxShowFullStackInfo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelAlignmentHelper, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        scrollPaneDrillDown.setBorder(null);
        // These one-row strips never scroll vertically; their horizontal scrollbar is handled by
        // LayoutUtil.handleHorizontalScrollbarLayout on resize and show.
        scrollPaneDrillDown.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDrillDown.setViewportBorder(null);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(labelDrillDown, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelDrillDown.text")); // NOI18N
        jPanel2.add(labelDrillDown);

        panelComboBoxes.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
        jPanel2.add(panelComboBoxes);

        scrollPaneDrillDown.setViewportView(jPanel2);

        javax.swing.GroupLayout panelDrillDownTabLayout = new javax.swing.GroupLayout(panelDrillDownTab);
        panelDrillDownTab.setLayout(panelDrillDownTabLayout);
        panelDrillDownTabLayout.setHorizontalGroup(
            panelDrillDownTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDrillDownTabLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelDrillDownTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSplitPane1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollPaneDrillDown)
                    .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelDrillDownTabLayout.setVerticalGroup(
            panelDrillDownTabLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(panelDrillDownTabLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPaneDrillDown, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSplitPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 530, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // Added first, so index 0; the CCTree panel follows at 1 and the matrix panel at 2.
        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.panelDrillDownTab.TabConstraints.tabTitle"), panelDrillDownTab); // NOI18N

        panelCCTreeTab.setMinimumSize(new java.awt.Dimension(0, 0));

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.panelCCTreeTab.TabConstraints.tabTitle"), panelCCTreeTab); // NOI18N

        panelMatrixTab.setMinimumSize(new java.awt.Dimension(0, 0));

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.panelMatrixTab.TabConstraints.tabTitle"), panelMatrixTab); // NOI18N

        scrollPaneGroupCheckBoxes.setBorder(null);
        scrollPaneGroupCheckBoxes.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneGroupCheckBoxes.setViewportBorder(null);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(labelShowGroups, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelShowGroups.text")); // NOI18N
        jPanel3.add(labelShowGroups);

        panelGroupCheckBoxes.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 5, 0));
        jPanel3.add(panelGroupCheckBoxes);

        scrollPaneGroupCheckBoxes.setViewportView(jPanel3);

        scrollPaneMarkerCheckBoxes.setBorder(null);
        scrollPaneMarkerCheckBoxes.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneMarkerCheckBoxes.setViewportBorder(null);

        jPanel4.setMinimumSize(new java.awt.Dimension(0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(labelTimeSpanBegin, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelTimeSpanBegin.text")); // NOI18N

        // Editable so a marker can be typed; the action listeners then see a String selection and
        // parse it.
        comboBoxTimeSpanBeginMarkers.setEditable(true);

        org.openide.awt.Mnemonics.setLocalizedText(labelTimeSpanEnd, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelTimeSpanEnd.text")); // NOI18N

        comboBoxTimeSpanEndMarkers.setEditable(true);

        org.openide.awt.Mnemonics.setLocalizedText(labelTimeSpan, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelTimeSpan.text")); // NOI18N

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addComponent(labelTimeSpan)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(labelTimeSpanBegin)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboBoxTimeSpanBeginMarkers, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(labelTimeSpanEnd)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(comboBoxTimeSpanEndMarkers, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(labelTimeSpan)
                .addComponent(labelTimeSpanBegin)
                .addComponent(comboBoxTimeSpanBeginMarkers, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(labelTimeSpanEnd)
                .addComponent(comboBoxTimeSpanEndMarkers, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        scrollPaneMarkerCheckBoxes.setViewportView(jPanel4);

        org.openide.awt.Mnemonics.setLocalizedText(labelShowFilters, org.openide.util.NbBundle.getMessage(MainViewTopComponent.class, "MainViewTopComponent.labelShowFilters.text")); // NOI18N

        javax.swing.GroupLayout panelAlignmentHelper2Layout = new javax.swing.GroupLayout(panelAlignmentHelper2);
        panelAlignmentHelper2.setLayout(panelAlignmentHelper2Layout);
        panelAlignmentHelper2Layout.setHorizontalGroup(
            panelAlignmentHelper2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        panelAlignmentHelper2Layout.setVerticalGroup(
            panelAlignmentHelper2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );

        // Top area: the Show Filters label beside the group and marker rows, with the tab pane
        // filling the rest.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(labelShowFilters)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(scrollPaneGroupCheckBoxes)
                            .addComponent(scrollPaneMarkerCheckBoxes))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(panelAlignmentHelper2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 1033, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(panelAlignmentHelper2, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(scrollPaneGroupCheckBoxes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                            .addComponent(scrollPaneMarkerCheckBoxes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(labelShowFilters, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 654, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    // Renders the detail pane again from the current call-chain selection, so the check box
    // switches between full and abbreviated method names without a new selection.
    private void checkBoxShowFullStackInfoActionPerformed(java.awt.event.ActionEvent evt) {
    	resultChanged(new LookupEvent(siteLookup));
    }

    // Recomputes the selected tab's view if its pending flag is set, clearing the flag first; for
    // the drill-down tab this means a whole new analysis. The check runs in a later Swing cycle
    // and sees the tab selected by then. At most one view is computed per call.
    private void runComputation() {
    	if (socketChannel != null) {
    		// During a live read, requests are dropped while the worker is busy; done() calls
    		// runComputation again after a successful run.
    		if (!analyzeWorker.isDone()) return; // debouncing
    	}

    	SwingUtilities.invokeLater(() -> {
    		if (tabbedPane.getSelectedComponent() == panelMatrixTab && computeMatrixPending) {
            	computeMatrixPending = false;
            	panelMatrixTab.computeMatrix();
            } else if (tabbedPane.getSelectedComponent() == panelCCTreeTab && computeCCTreePending) {
            	computeCCTreePending = false;
            	panelCCTreeTab.computeCCTree();
            } else if (tabbedPane.getSelectedComponent() == panelDrillDownTab && computeDrillDownPending) {
            	computeDrillDownPending = false;

            	startAnalysis();
            }
        });
    }

    // Cancels any running worker and starts a new one with an aggregator for the current
    // drill-down levels, the cached contentions, the selected groups and the marker timestamps.
    // The work is posted to a later Swing cycle, so it reads these inputs then, not when
    // requested.
    private void startAnalysis() {
    	// Returns without an input, with no drill-down level, or with NONE as the first level. &&
    	// binds tighter than ||, so the input check is the first of three alternatives.
    	if (inputFile == null && socketChannel == null || drillDownHandler.getCurrentDrillDownSelection().isEmpty() || drillDownHandler.getCurrentDrillDownSelection().get(0) == DrillDown.NONE) return;

        SwingUtilities.invokeLater(() -> {
            // Cancelling interrupts the old worker; its done() then takes the cancelled branch and
            // publishes nothing.
            if (analyzeWorker != null && !analyzeWorker.isDone()) analyzeWorker.cancel(true);

        	Aggregator agg = createAggregator(drillDownHandler.getCurrentDrillDownSelection());
            // The worker gets the window's cache reference as it is now; a null cache makes it
            // read the input.
            analyzeWorker = new AnalyzeWorker(agg, cachedContentions, groupHandler.getCurrentGroupSelection(), currentTimeSpanBeginMarker.timestamp, currentTimeSpanEndMarker.timestamp);
            analyzeWorker.addPropertyChangeListener((e) -> {
            	assert SwingUtilities.isEventDispatchThread();

                if ("progress".equals(e.getPropertyName())) {
                    statusBarProgressBarAnalysis.setValue((int) e.getNewValue());
                }
            });
            analyzeWorker.execute();
        });
    }

	// Reads the aggregation configuration from the options on each call, so option changes take
	// effect with the next aggregator.
	public Aggregator createAggregator(List<DrillDown> drillDownSelection) {
		return AggregatorUtil.createAggregator(drillDownSelection, AggregatorUtil.getAggregationConfiguration(options));
	}

	// Refills the shared status bar with this window's items; the progress bar is not among them,
	// callers add it while a worker runs.
	private void setStatusBar() {
		statusBarCheckBoxSimpleView.setSelected(simpleViewEnabled);

		statusBar.clear();
    	statusBar.addItem(statusBarCheckBoxSimpleView);
    	statusBar.addItem(statusBarLabelInputTraceFile);
    	statusBar.addItem(statusBarUnaccountedContentionTime);
    	statusBar.addItem(statusBarLabelAnalysisDuration);
	}

	// Posts the update to the Swing thread, so callers may use any thread.
	public void setUnaccountedContentionTime(long unaccountedContentionTime) {
		SwingUtilities.invokeLater(() -> statusBarUnaccountedContentionTime.setText("Unaccounted Contention Time: " + TimeStringUtil.asString(unaccountedContentionTime)));
	}

	@Override
    public void componentOpened() {
        // The lookups are created on each open and released again in componentClosed.
        siteLookup = panelDrillDownOutline.getLookup().lookupResult(JavaStack.class);
        blockerLookup = panelDrillDownOutline.getLookup().lookupResult(JavaObjectStack.class);
        blockerClassLookup = panelDrillDownOutline.getLookup().lookupResult(JavaClassStack.class);

    	siteLookup.addLookupListener(this);
    	blockerLookup.addLookupListener(this);
    	blockerClassLookup.addLookupListener(this);

    	setStatusBar();
    }

	@Override
    public void componentClosed() {
    	// Releases the listeners, cancels any running analysis and drops the cache; a waiting
    	// connection dialog is disposed too.
    	siteLookup.removeLookupListener(this);
    	blockerLookup.removeLookupListener(this);
    	blockerClassLookup.removeLookupListener(this);

    	options.removePreferenceChangeListener(optionsListener);

    	if (analyzeWorker != null) analyzeWorker.cancel(true);
    	cachedContentions = null;

    	if (socketConnectionFrame != null) socketConnectionFrame.dispose();

    	if (isShowing()) statusBar.clear(); // the status bar currently shows the items of this component
    }

	@Override
	protected void componentActivated() {
		// The check box mirrors this window's last view of the static flag; if another window
		// changed the flag meanwhile, the outline is repainted, but only once a worker has
		// finished or been cancelled.
		if (statusBarCheckBoxSimpleView.isSelected() != simpleViewEnabled && analyzeWorker != null && (analyzeWorker.isDone() || analyzeWorker.isCancelled())) {
			panelDrillDownOutline.getOutline().repaint(); // the simple view setting changed -> repaint
		}

	    // The connection dialog follows the window's visibility, see componentHidden.
	    if (socketConnectionFrame != null) socketConnectionFrame.setVisible(true);

	    // setStatusBar also brings the check box back in line with the flag.
	    setStatusBar();

	    // setStatusBar cleared the bar, so a running worker's progress bar is added back at the
	    // front.
	    if (analyzeWorker != null && !analyzeWorker.isDone()) statusBar.addItem(0, statusBarProgressBarAnalysis);

	    // Catches up on option changes that arrived while the window was hidden.
	    if (optionsChangePending) {
	    	optionsChangePending = false;
	    	runComputation();
	    }
	}

	@Override
	protected void componentHidden() {
		// Hidden together with the window and shown again by componentActivated.
		if (socketConnectionFrame != null) socketConnectionFrame.setVisible(false);

		statusBar.clear(); // restored again in componentActivated()
	}

	@Override
	public void resultChanged(LookupEvent ev) {
		if (((Lookup.Result) ev.getSource()).allInstances().isEmpty()) { // called if the collection in drillDownOutline is cleared or has a new selection
		    checkBoxShowFullStackInfo.setVisible(false);
		    textPaneAnalysisInfo.setDocument(textPaneAnalysisInfo.getEditorKit().createDefaultDocument());

		    return;
		}

        // The full-stack check box only changes how call chains are written, so it is shown only
        // for a site selection.
        boolean showCheckBoxFullStackInfo = ev.getSource() == siteLookup;
		final StringBuilder sb = new StringBuilder();
        if (ev.getSource() == siteLookup) {
            Collection<? extends JavaStack> data = siteLookup.allInstances();
            data.forEach((site) -> {
                // Placeholder stacks are left out; if every instance is skipped, the pane is
                // emptied below.
                if (!site.isSet() || site == JavaStack.UNKNOWN || site == JavaStack.UNCONTENDED || site == JavaStack.READERS || site == JavaStack.HIDDEN) return; // skip these stuff

                sb.append(DisplayUtil.createHtmlTable(new String[]{"Call chain"}, site, (stackFrame) -> checkBoxShowFullStackInfo.isSelected() ? DisplayUtil.getFullMethodName(stackFrame.method(), true) : DisplayUtil.getAbbreviatedFullMethodNameWithoutParams(stackFrame.method(), true)));
            });
        } else if (ev.getSource() == blockerLookup) {
            Collection<? extends JavaObjectStack> data = blockerLookup.allInstances();
            data.forEach((blocker) -> {
                // A blocker list is skipped when hidden, empty, or when its first object is the
                // unknown or uncontended placeholder; only the first element is checked.
                if (blocker == JavaObjectStack.HIDDEN || blocker.objects().length <= 0 || blocker.objects()[0] == JavaObject.UNKNOWN || blocker.objects()[0] == JavaObject.UNCONTENDED) return; // skip these stuff

                sb.append(DisplayUtil.createHtmlTable(new String[]{"Blockers"}, Arrays.asList(blocker.objects()), (object) -> DisplayUtil.getObjectName(object, true)));
            });
        } else if (ev.getSource() == blockerClassLookup) {
            Collection<? extends JavaClassStack> data = blockerClassLookup.allInstances();
            data.forEach((blockerClass) -> {
                // Same skip rule as for blockers, applied to class lists.
                if (blockerClass == JavaClassStack.HIDDEN || blockerClass.classes().length <= 0 || blockerClass.classes()[0] == JavaClass.UNKNOWN || blockerClass.classes()[0] == JavaClass.UNCONTENDED) return; // skip these stuff

                sb.append(DisplayUtil.createHtmlTable(new String[]{"Classes"}, Arrays.asList(blockerClass.classes()), (clazz) -> DisplayUtil.getFullClassName(clazz, true)));
            });
        }

        // The HTML is built on the calling thread and applied in a later Swing cycle; the caret
        // moves to the start of the new text or empty document.
        SwingUtilities.invokeLater(() -> {
            if (sb.length() != 0) {
                checkBoxShowFullStackInfo.setVisible(showCheckBoxFullStackInfo);
                textPaneAnalysisInfo.setText(sb.toString());
            } else {
                textPaneAnalysisInfo.setDocument(textPaneAnalysisInfo.getEditorKit().createDefaultDocument());
            }

            textPaneAnalysisInfo.setCaretPosition(0); // scroll to the beginning of the document
        });
    }

	// Runs one analysis off the Swing thread and returns its wall-clock duration in milliseconds.
	// It either reads the input through the reader, filter and aggregator chain and caches what
	// passes the time-span filter, or replays a given cache through a group filter into the
	// aggregator. The window gets the results only in done(), and only if the run was not
	// cancelled.
	private class AnalyzeWorker extends SwingWorker<Long, Object> {
	    private final Aggregator agg;
        private final EnumSet<Group> selectedGroups;
        private final long timeSpanBegin, timeSpanEnd;

        /**
         * Starts as the window's cache and is replaced by a fresh one after a read; done()
         * publishes it back to the window.
         */
        private List<Contention> cachedContentions = null;
        private long unaccountedContentionTime = 0L;

	    public AnalyzeWorker(Aggregator agg, List<Contention> cachedContentions, EnumSet<Group> selectedGroups, long timeSpanBegin, long timeSpanEnd) {
	        this.agg = agg;
	        this.cachedContentions = cachedContentions;
	        this.selectedGroups = selectedGroups;
	        this.timeSpanBegin = timeSpanBegin;
	        this.timeSpanEnd = timeSpanEnd;

	        // startAnalysis constructs the worker on the Swing thread, so the progress bar can be
	        // added to the status bar here.
	        statusBar.addItem(0, statusBarProgressBarAnalysis);
	    }

	    @Override
	    protected Long doInBackground() throws IOException, Exception {
	        final long startTime = System.currentTimeMillis();

	        // Reads when there is no cache yet or when a file re-read was requested;
	        // readTraceFileAgain only counts for file input.
	        if (cachedContentions == null || readTraceFileAgain && socketChannel == null) { // a socket connection is always read
	        	assert socketChannel == null && inputFile != null || socketChannel != null && inputFile == null;

	            // Cleared at the start, so a request raised while this read runs stays set for the
	            // next worker.
	            readTraceFileAgain = false;

	            final ReadableByteChannel channel = socketChannel != null ? socketChannel : Files.newByteChannel(inputFile.toPath(), StandardOpenOption.READ);
	            // For a file, the size is the denominator of the percentage progress: 512 of 2048
	            // bytes read reports 25.
	            final long totalBytes = socketChannel != null ? 1 : ((SeekableByteChannel) channel).size();

	            final String condWait = options.get(ClassNamesPanel.COND_WAIT_PREF, ClassNamesPanel.COND_WAIT_DEFAULT);

	            // GroupFilter without additional Filter
	            GroupContentionFilter groupFilter = new GroupContentionFilter(agg, selectedGroups);
	            // cache these contentions to reuse them for a later analysis run
	            ContentionCacher cacher = new ContentionCacher(groupFilter);
				// Events pass the negative-duration filter, the time-span filter,
				// ContentionCacher, the group filter and the aggregator in that order. The cacher
				// sits after the time-span filter and before the group filter, so the cache holds
				// every group of the current span. Group changes can replay it; marker changes
				// need a re-read.
				TimeSpanContentionFilter markerFilter = new TimeSpanContentionFilter(cacher, timeSpanBegin, timeSpanEnd);
                NegativeDurationContentionFilter negativeFilter = new NegativeDurationContentionFilter(markerFilter);

	            final String markerStartLiteral = options.get(ClassNamesPanel.START_LITERAL_PATTERN_MARKER_PREF, ClassNamesPanel.START_LITERAL_PATTERN_MARKER_DEFAULT);
	            final String markerEndLiteral = options.get(ClassNamesPanel.END_LITERAL_PATTERN_MARKER_PREF, ClassNamesPanel.END_LITERAL_PATTERN_MARKER_DEFAULT);

	            final MarkerSupport markerSupport;
	            // Only plain trace files go through the trace parser; contention files and sockets
	            // use the contention reader. Both visualize handlers also collect markers, hence
	            // MarkerSupport.
	            if (!isContentionFile && socketChannel == null) { // input is a trace file
		            final TraceEventVisualizeHandler visualizeHandler = new TraceEventVisualizeHandler(negativeFilter, AggregatorUtil.createPatterns(condWait, markerStartLiteral, markerEndLiteral));
		            markerSupport = visualizeHandler;

		            // events are reordered and their metadata resolved before reaching the visualize handler
		            TraceEventHandler handler = visualizeHandler;
            		// Each wrapper passes events to the handler it wraps, so the parser feeds the
            		// metadata resolver first, then the reorder stage, then the visualize handler.
            		handler = new TraceEventReorderHandler(handler);
            		handler = new TraceEventMetadataResolveHandler(handler);

		            final TraceProcessor processor = new TraceParser(handler, null);
		            try (final TraceDataChannelReader reader = new TraceDataChannelReader(channel, processor)) {
		                reader.readToEnd(new ProgressCallback() {
	                        @Override
	                        public void totalInputBytesRead(long bytesRead) {
	                            // Multiplying by 100.0 before the cast keeps the fraction: 1 of 3
	                            // bytes gives 33.
	                            setProgress((int) (100.0 * bytesRead / totalBytes));
	                        }

	                        @Override
	                        public void bufferRead() { }

	                        @Override
	                        public void eventRead() { }
	                    });
	                }
	            } else { // input is a contention file or a socket connection
	                final ContentionEventVisualizeHandler visualizeHandler = new ContentionEventVisualizeHandler(negativeFilter, AggregatorUtil.createPatterns(condWait, markerStartLiteral, markerEndLiteral));
	            	markerSupport = visualizeHandler;
	                final ContentionEventHandler handler = visualizeHandler;

	                try (final ContentionChannelReader reader = new ContentionChannelReader(channel, handler)) {
	                	// Single-thread scheduler for periodic snapshots; it is given a task only
	                	// for socket input.
	                	final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	                	// Milliseconds between two snapshots of a live stream.
	                	final long updatePeriod = options.getLong(SocketConnectionPanel.DATA_UPDATE_PERIOD_PREF, SocketConnectionPanel.DATA_UPDATE_PERIOD_DEFAULT);

	                	if (socketChannel != null) scheduler.scheduleAtFixedRate(() -> {
	                		final Aggregator aggClone = agg.clone(); // clone agg, as merge() modifies it
	                		aggClone.merge();

	                		// Each snapshot goes to the outline on the Swing thread while reading
	                		// continues; the max same drill-down depth is read from the handler at
	                		// that moment.
	                		SwingUtilities.invokeLater(() -> panelDrillDownOutline.setAggregator(aggClone, drillDownHandler.getMaxSameDrillDownDepth()));
	                	}, 0, updatePeriod, TimeUnit.MILLISECONDS);

	                	try {
	                		// no progress is reported for a socket connection
	                		reader.readToEnd(socketChannel != null ? null : (bytesRead) -> setProgress((int) (100.0 * bytesRead / totalBytes)));
	                	} finally {
	                		// This stops the periodic snapshots once the stream has been read to its
	                		// end, or reading it failed or was cancelled. The final aggregator is
	                		// shown by done().
	                		scheduler.shutdown();
	                	}
	            	}
	            }

				// Markers and the first thread start come from the first read only; later re-reads
				// keep them.
				if (markers == null) {
					markers = markerSupport.getMarkers();
					firstThreadStartTime = markerSupport.getFirstThreadStartTime();
				}

	            // The new cache replaces the worker's field; the window sees it only when done()
	            // succeeds.
	            cachedContentions = cacher.complete();
	            unaccountedContentionTime = groupFilter.unaccountedContentionTime();
	        } else { // replay the cached contentions
	            GroupContentionFilter groupFilter = new GroupContentionFilter(agg, selectedGroups);
	            // Replay reports progress as a count; multiplying before dividing keeps integer
	            // precision: 30 of 120 gives 25, where dividing first would give 0.
	            ContentionCacher.replay(cachedContentions, groupFilter, (progress, outOf) -> setProgress(progress * 100 / outOf));
	            unaccountedContentionTime = groupFilter.unaccountedContentionTime();
	        }

	        // Elapsed wall-clock milliseconds, shown in the status bar by done().
	        return System.currentTimeMillis() - startTime;
	    }

	    @Override
        protected void done() {
	        long duration = -1;
	        boolean cancelled = false;

	        try {
	            try {
	                duration = get();
	            } catch (ExecutionException ex) {
	                // Rethrowing the cause lets the catch clauses below match the real exception
	                // type.
	                throw ex.getCause();
	            }
	        } catch (CancellationException ex) {
	            cancelled = true;
	        } catch (IOException ex) {
	            cancelled = true;

	            JOptionPane.showMessageDialog(MainViewTopComponent.this, "The selected file could not be opened/read: " + ex.getMessage(), "Error: unable to read file", JOptionPane.ERROR_MESSAGE);

	            MainViewTopComponent.this.close();
	        } catch (Throwable ex) {
	            throw new RuntimeException(ex);
	        } finally {
	        	if (cancelled) {
	        		statusBarLabelAnalysisDuration.setText("Cancelled Analysis");
	        	} else {
	    	        assert duration != -1;
	    	        assert markers != null;
	    	        assert !isCancelled();

	        		statusBarLabelAnalysisDuration.setText("Analysis Duration: " + TimeStringUtil.asString(duration, TimeStringUtil.Unit.MILLISECONDS));
	    	        statusBarUnaccountedContentionTime.setText("Unaccounted Contention Time: " + TimeStringUtil.asString(unaccountedContentionTime));

	    	        // Only a successful run replaces the window's cache.
	    	        MainViewTopComponent.this.cachedContentions = cachedContentions;
	    	        // The final aggregator replaces any snapshot set during a live read.
	    	        panelDrillDownOutline.setAggregator(agg, drillDownHandler.getMaxSameDrillDownDepth());

                    if (!firstAnalysisDone) {
                        firstAnalysisDone = true;

                        // Indices 1 and 2 are the CCTree and matrix tabs.
                        tabbedPane.setEnabledAt(1, true);
                        tabbedPane.setEnabledAt(2, true);

	                    // The marker list is first available now, so both models are loaded once
	                    // here and the editors show the placeholder.
	                    comboBoxTimeSpanBeginMarkers.setModel(new ComboBoxModel(markers));
	                    comboBoxTimeSpanEndMarkers.setModel(new ComboBoxModel(markers));

		            	((JTextComponent) comboBoxTimeSpanBeginMarkers.getEditor().getEditorComponent()).setText(noMarkerText);
		            	((JTextComponent) comboBoxTimeSpanEndMarkers.getEditor().getEditorComponent()).setText(noMarkerText);

	                    // run in a later cycle, as this may otherwise not have already been updated
		            	SwingUtilities.invokeLater(() -> LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneMarkerCheckBoxes));
                    }

	                // A new aggregate makes both derived views stale; runComputation rebuilds the
	                // one on the selected tab if that is the tree or the matrix.
	                computeCCTreePending = true;
	                computeMatrixPending = true;

	                // recompute the current tab directly
	                runComputation();
	        	}

	            // Runs whether or not the run succeeded: restores the progress bar mode and
	            // enables the drill-down boxes the socket listener disabled.
	            if (socketChannel != null) {
	            	statusBarProgressBarAnalysis.setIndeterminate(false);
	            	statusBarProgressBarAnalysis.setStringPainted(true);

	            	// enable the drill-down combo boxes again
	            	synchronized (panelComboBoxes.getTreeLock()) {
	            		for (Component c : panelComboBoxes.getComponents()) {
	            			c.setEnabled(true);
	            		}
					}
	            }

	            // Resets and removes the progress bar; the next worker's constructor adds it
	            // again.
	            statusBarProgressBarAnalysis.setValue(0);
	            statusBar.removeItem(statusBarProgressBarAnalysis);
	        }
	    }
	}
}
