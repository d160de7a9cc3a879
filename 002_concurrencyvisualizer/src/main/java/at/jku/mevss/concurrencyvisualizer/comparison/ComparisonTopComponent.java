/*
 * A window that lets the user pick several trace files and then either read the markers in each
 * file or compare the files, doing the work on a SwingWorker thread and showing the result as
 * HTML. The ordered map of files to their panels is shared state: the Add button and each panel's
 * remove button change it on the event thread, and the worker copies it before it starts. Read
 * Markers needs at least one file and Compare at least two. Reading markers refills each panel's
 * marker dropdown, and the marker picked there becomes that file's time-span begin marker in later
 * runs. While a worker runs all three buttons are disabled, and its done() re-enables them;
 * closing the window cancels the worker and clears every file.
 */
package at.jku.mevss.concurrencyvisualizer.comparison;

import at.jku.mevss.concurrencyvisualizer.DrillDown;
import at.jku.mevss.concurrencyvisualizer.marker.Marker;
import at.jku.mevss.concurrencyvisualizer.options.ClassNamesPanel;
import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;
import at.jku.mevss.concurrencyvisualizer.util.AggregatorUtil;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;
import at.jku.mevss.concurrencyvisualizer.util.InputFileUtil;
import at.jku.mevss.concurrencyvisualizer.util.LayoutUtil;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.util.NbPreferences;
import org.openide.util.Pair;
import org.openide.windows.TopComponent;

import sun.evtracing.processing.statistics.aggregator.Aggregator;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Top component which displays the comparison of multiple files.
 */
@TopComponent.Description(
        preferredID = "ComparisonTopComponent",
        persistenceType = TopComponent.PERSISTENCE_ALWAYS)
@TopComponent.Registration(mode = "editor", openAtStartup = false)
@ActionID(category = "Window", id = "at.jku.mevss.concurrencyvisualizer.comparison.ComparisonTopComponent")
@ActionReference(path = "Menu/Window", position = 10)
@TopComponent.OpenActionRegistration(displayName = "#CTL_ComparisonAction", preferredID = "ComparisonTopComponent")
public final class ComparisonTopComponent extends TopComponent {

    /**
     * Preferences of the module holding ClassNamesPanel, read at the start of each run for the
     * aggregation configuration and the three pattern strings, each with its default when unset.
     */
    private final Preferences options = NbPreferences.forModule(ClassNamesPanel.class);

    /**
     * Owns the drill-down combo boxes in panelComboBoxes; its current selection is read once per
     * run and given to every aggregator.
     */
    private final LayoutUtil.DrillDownHandler drillDownHandler;

    /**
     * Owns the group check boxes in panelGroupCheckBoxes; the selected groups are read once per
     * run and passed to the comparison.
     */
    private final LayoutUtil.GroupHandler groupHandler;

    /**
     * Insertion order is the panel order and the order of the files handed to the comparison, so
     * file index i matches aggs[i] and its begin marker. The map is synchronized because the
     * worker thread copies it while the event thread may add or remove entries. A File already
     * present is skipped when added again.
     */
    private final Map<File, InputFilePanel> inputFiles = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Latest worker started, or null before the first run; handleButtons treats null or a finished
     * worker as idle.
     */
    private ComparisonWorker comparisonWorker = null;

    /**
     * Construct this top component.
     */
    public ComparisonTopComponent() {
        // Must run first: it creates the scroll panes and panels that the listener and both
        // handlers below refer to.
        initComponents();
        setName(Bundle.CTL_ComparisonTopComponent());

        // handle changes to the scrollbars (for example, the appearance of a scrollbar changes the client width of a panel)
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Resize events can arrive while the window is hidden, when there is no real width
                // to lay out against, so they are ignored then.
                if (ComparisonTopComponent.this.isShowing()) {
                    // only handle this event if we are currently showing
                    LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneGroupCheckBoxes);
                    LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown);
                }
            }
        });

        // Progress labels and bars stay hidden until startWorker shows them, and done() hides them
        // again.
        setProgressElementsVisible(false);

        // Built after initComponents because it fills panelComboBoxes. Its callback re-lays out
        // the drill-down scroll pane via invokeLater, so the layout runs in a later event-thread
        // turn, after the current change to the combo boxes has been processed.
        drillDownHandler = new LayoutUtil.DrillDownHandler(panelComboBoxes,
                i -> SwingUtilities.invokeLater(() -> LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneDrillDown)),
                Arrays.asList(DrillDown.GROUP, DrillDown.BLOCKER_CLASS));

        // The check boxes are created inside panelGroupCheckBoxes for the two groups given here.
        groupHandler = new LayoutUtil.GroupHandler(panelGroupCheckBoxes, Group.Monitors, Group.JavaUtilConcurrent);
    }

    /**
     * Shows or hides both progress labels and both bars together, so they never show in part.
     */
    private void setProgressElementsVisible(boolean visible) {
        labelSingleFileProgress.setVisible(visible);
        labelTotalProgress.setVisible(visible);
        progressBarSingle.setVisible(visible);
        progressBarTotal.setVisible(visible);
    }

    /**
     * Only decides Read Markers and Compare; the Add button is switched by startWorker and done()
     * instead. Example: with one file and no worker running, Read Markers is enabled and Compare
     * is not; a second file enables Compare too.
     */
    private void handleButtons() {
        // While a worker runs the buttons stay disabled; its done() calls this again.
        boolean idle = comparisonWorker == null || comparisonWorker.isDone();
        buttonReadMarkers.setEnabled(idle && !inputFiles.isEmpty());
        buttonCompare.setEnabled(idle && inputFiles.size() >= 2);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        scrollPaneGroupCheckBoxes = new javax.swing.JScrollPane();
        jPanel3 = new javax.swing.JPanel();
        labelShowGroups = new javax.swing.JLabel();
        panelGroupCheckBoxes = new javax.swing.JPanel();
        scrollPaneDrillDown = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        labelDrillDown = new javax.swing.JLabel();
        panelComboBoxes = new javax.swing.JPanel();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel1 = new javax.swing.JPanel();
        buttonAdd = new javax.swing.JButton();
        buttonCompare = new javax.swing.JButton();
        progressBarSingle = new javax.swing.JProgressBar();
        progressBarTotal = new javax.swing.JProgressBar();
        labelSingleFileProgress = new javax.swing.JLabel();
        labelTotalProgress = new javax.swing.JLabel();
        jScrollPane2 = new javax.swing.JScrollPane();
        panelInputFiles = new javax.swing.JPanel();
        buttonReadMarkers = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        scrollPaneOutput = new javax.swing.JScrollPane();
        textPaneOutput = new javax.swing.JTextPane();

        scrollPaneGroupCheckBoxes.setBorder(null);
        // Both bars scroll only sideways; the width is handled by
        // LayoutUtil.handleHorizontalScrollbarLayout in the resize listener.
        scrollPaneGroupCheckBoxes.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneGroupCheckBoxes.setViewportBorder(null);

        jPanel3.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(labelShowGroups, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.labelShowGroups.text")); // NOI18N
        jPanel3.add(labelShowGroups);

        panelGroupCheckBoxes.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
        jPanel3.add(panelGroupCheckBoxes);

        scrollPaneGroupCheckBoxes.setViewportView(jPanel3);

        scrollPaneDrillDown.setBorder(null);
        // Same sideways-only setup as the group bar, with the same resize handling.
        scrollPaneDrillDown.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneDrillDown.setViewportBorder(null);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        org.openide.awt.Mnemonics.setLocalizedText(labelDrillDown, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.labelDrillDown.text")); // NOI18N
        jPanel2.add(labelDrillDown);

        panelComboBoxes.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));
        jPanel2.add(panelComboBoxes);

        scrollPaneDrillDown.setViewportView(jPanel2);

        jSplitPane1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Divider 250 pixels down: file list and buttons above, HTML output below.
        jSplitPane1.setDividerLocation(250);
        jSplitPane1.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

        org.openide.awt.Mnemonics.setLocalizedText(buttonAdd, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.buttonAdd.text")); // NOI18N
        buttonAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonAddActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(buttonCompare, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.buttonCompare.text")); // NOI18N
        // Starts disabled, matching what handleButtons gives for an empty file map.
        buttonCompare.setEnabled(false);
        buttonCompare.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCompareActionPerformed(evt);
            }
        });

        // Shows the percentage as text; the worker sets values from 0 to 100, the default range of
        // a JProgressBar.
        progressBarSingle.setStringPainted(true);

        progressBarTotal.setStringPainted(true);

        org.openide.awt.Mnemonics.setLocalizedText(labelSingleFileProgress, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.labelSingleFileProgress.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(labelTotalProgress, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.labelTotalProgress.text")); // NOI18N

        // Stacks one InputFilePanel per added file vertically, in the order they were added.
        panelInputFiles.setLayout(new javax.swing.BoxLayout(panelInputFiles, javax.swing.BoxLayout.Y_AXIS));
        jScrollPane2.setViewportView(panelInputFiles);

        org.openide.awt.Mnemonics.setLocalizedText(buttonReadMarkers, org.openide.util.NbBundle.getMessage(ComparisonTopComponent.class, "ComparisonTopComponent.buttonReadMarkers.text")); // NOI18N
        // Starts disabled for the same reason as Compare: no files are loaded yet.
        buttonReadMarkers.setEnabled(false);
        buttonReadMarkers.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonReadMarkersActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(buttonAdd, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonReadMarkers, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(buttonCompare, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(labelSingleFileProgress)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBarSingle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(labelTotalProgress)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBarTotal, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 27, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(buttonAdd)
                        .addComponent(buttonCompare)
                        .addComponent(buttonReadMarkers))
                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(progressBarSingle, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelSingleFileProgress))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(progressBarTotal, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(labelTotalProgress))))
        );

        jSplitPane1.setLeftComponent(jPanel1);

        textPaneOutput.setEditable(false);
        // HTML content type, so the tables the worker builds are rendered rather than shown as
        // markup.
        textPaneOutput.setContentType("text/html");
        scrollPaneOutput.setViewportView(textPaneOutput);

        javax.swing.GroupLayout jPanel4Layout = new javax.swing.GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPaneOutput, javax.swing.GroupLayout.DEFAULT_SIZE, 1002, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel4Layout.createSequentialGroup()
                .addComponent(scrollPaneOutput, javax.swing.GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                .addContainerGap())
        );

        jSplitPane1.setRightComponent(jPanel4);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jSplitPane1, javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollPaneGroupCheckBoxes)
                    .addComponent(scrollPaneDrillDown))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPaneGroupCheckBoxes, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollPaneDrillDown, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jSplitPane1)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void buttonAddActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonAddActionPerformed
        // Each chosen file gets a panel unless the map already has it, so choosing the same file
        // twice leaves one panel.
        File[] files = InputFileUtil.getInputFiles();
        for (File f : files) {
            if (!inputFiles.containsKey(f)) {
                // create panel and add it to the container
                InputFilePanel panel = new InputFilePanel(f);
                // The listener captures this panel and file. If it fires during a run, the worker
                // keeps processing its own copy of the map, and handleButtons leaves the buttons
                // disabled until that worker is done.
                panel.addRemoveButtonListener(event -> {
                    // on remove, remove the file from the container
                    panelInputFiles.remove(panel);
                    panelInputFiles.revalidate();
                    panelInputFiles.repaint();
                    inputFiles.remove(f);
                    handleButtons();
                });
                panelInputFiles.add(panel);
                // Revalidate so the BoxLayout makes room for the new panel at once.
                panelInputFiles.revalidate();

                // The map entry is added after the panel, so handleButtons below counts the new
                // file.
                inputFiles.put(f, panel);
                handleButtons();
            }
        }
    }//GEN-LAST:event_buttonAddActionPerformed

    private void buttonCompareActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonCompareActionPerformed
        // Compare mode: results for pairs of files with their overlap.
        startWorker(true);
    }//GEN-LAST:event_buttonCompareActionPerformed

    private void buttonReadMarkersActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonReadMarkersActionPerformed
        // Marker mode: counts the markers per file and refills the dropdowns when done.
        startWorker(false);
    }//GEN-LAST:event_buttonReadMarkersActionPerformed

    /**
     * Disables Add as well, since handleButtons leaves it alone; done() re-enables it. The
     * reference is replaced before execute, so handleButtons checks this worker's state, and with
     * all buttons disabled the UI cannot start a second worker meanwhile.
     */
    private void startWorker(boolean compare) {
        buttonAdd.setEnabled(false);
        buttonReadMarkers.setEnabled(false);
        buttonCompare.setEnabled(false);
        setProgressElementsVisible(true);
        comparisonWorker = new ComparisonWorker(compare);
        comparisonWorker.execute();
    }

    /**
     * Worker for running the comparison in a background thread while displaying the result once it is finished.
     */
    private class ComparisonWorker extends SwingWorker<String, Object> {

        /**
         * Fixed for the worker's lifetime; doInBackground and done() both branch on it.
         */
        private final boolean compare;
        /**
         * Stays null in compare mode; filled by doInBackground in marker mode and read by done()
         * only when that run succeeded.
         */
        private Map<File, Set<Marker>> markers = null;

        /**
         * Construct the worker with the given setting for the kind of work it is going to do.
         * @param compare true if it should compare the inputs, false if only determine the markers.
         */
        public ComparisonWorker(boolean compare) {
            this.compare = compare;
        }

        /**
         * Runs off the event thread. It copies the map, builds one aggregator and one begin marker
         * per file in the same index order, reads the three pattern preferences, then runs either
         * the comparison or the marker read. The HTML text it returns becomes the result of get()
         * in done().
         */
        @Override
        protected String doInBackground() throws Exception {

            // some statistics
            StringBuilder sb = new StringBuilder();
            // Start time for the "Finished in" line at the end of the output.
            long startTime = System.currentTimeMillis();

            // create parameters for the aggregator comparison, from a copy taken under the map's
            // lock, as a remove button may change inputFiles on the event thread meanwhile
            Map<File, InputFilePanel> panels;
            synchronized (inputFiles) {
                panels = new LinkedHashMap<>(inputFiles);
            }
            // From here on only this copy is used, so files, aggs and timeSpanBeginMarkers line up
            // index by index even if the live map changes.
            File[] files = panels.keySet().toArray(new File[0]);
            Aggregator[] aggs = new Aggregator[files.length];
            Marker[] timeSpanBeginMarkers = new Marker[files.length];
            for (int i = 0; i < files.length; ++i) {
                // A separate aggregator per file, each built from the same drill-down selection
                // and configuration; three files give three aggregators.
                aggs[i] = AggregatorUtil.createAggregator(
                        drillDownHandler.getCurrentDrillDownSelection(),
                        AggregatorUtil.getAggregationConfiguration(options));
                // Whatever each panel's dropdown currently holds, for example a marker picked
                // after an earlier marker read.
                timeSpanBeginMarkers[i] = panels.get(files[i]).getSelectedMarker();
            }

            // Three preference strings, each falling back to its default, combined by
            // AggregatorUtil.createPatterns into the patterns passed to the comparison.
            String condWait = options.get(ClassNamesPanel.COND_WAIT_PREF, ClassNamesPanel.COND_WAIT_DEFAULT);
            String markerStartLiteral = options.get(ClassNamesPanel.START_LITERAL_PATTERN_MARKER_PREF, ClassNamesPanel.START_LITERAL_PATTERN_MARKER_DEFAULT);
            String markerEndLiteral = options.get(ClassNamesPanel.END_LITERAL_PATTERN_MARKER_PREF, ClassNamesPanel.END_LITERAL_PATTERN_MARKER_DEFAULT);

            // setup comparison
            AggregatorComparison aggComp = new AggregatorComparison(
                    aggs,
                    files,
                    timeSpanBeginMarkers,
                    AggregatorUtil.createPatterns(condWait, markerStartLiteral, markerEndLiteral),
                    groupHandler.getCurrentGroupSelection());

            // define callback for progress and comparisons
            AggregatorComparison.Callback callback = new AggregatorComparison.Callback() {

                // Converts to a percentage in double arithmetic so progress times 100 cannot
                // overflow a long; 250 of 1000 gives 25. The bar update is posted with invokeLater
                // because Swing components must be changed on the event thread.
                @Override
                public void singleProgressChanged(long progress, long outOf) {
                    SwingUtilities.invokeLater(() -> progressBarSingle.setValue((int) (100.0 * progress / outOf)));
                }

                @Override
                public void totalProgressChanged(long progress, long outOf) {
                    // Same percentage conversion and event-thread posting, for the total bar.
                    SwingUtilities.invokeLater(() -> progressBarTotal.setValue((int) (100.0 * progress / outOf)));
                }

                // Adds one two-column table per reported pair to the builder this method returns,
                // so results appear after the heading in the order they are reported. An overlap
                // of 0.4567 is shown bold as " 45.67%".
                @Override
                public void newComparisonResult(
                        Aggregator agg1, File file1,
                        Aggregator agg2, File file2,
                        double overlap) {
                    String[] headingColumns = new String[] {"Info", "Value"};
                    List<Pair<String, String>> items = new ArrayList<>();
                    items.add(Pair.of("File 1", DisplayUtil.getFilename(file1, true, true)));
                    items.add(Pair.of("File 2", DisplayUtil.getFilename(file2, true, true)));
                    items.add(Pair.of("Overlap", String.format("<b>%5.2f%%</b>", 100. * overlap)));

                    String result = DisplayUtil.createHtmlTable(headingColumns, items, Pair::first, Pair::second);

                    sb.append(result);
                    sb.append("<br>").append("<br>");
                }

            };

            // do the actual work
            if (compare) {
                // The heading goes in first, so the result tables follow it.
                sb.append("<b>COMPARISON RESULTS</b><br><br>");
                aggComp.compare(callback);
            } else {
                sb.append("<b>READING MARKERS</b><br><br>");
                // One marker set per file, keyed by File; the assert checks that there is an entry
                // for every input.
                markers = aggComp.getMarkers(callback);
                assert markers.size() == files.length;
                String[] headingColumns = new String[] {"File", "Marker Count"};
                List<Pair<String, String>> items = new ArrayList<>();
                // The shown count is one less than the set size, so a set of 4 is listed as 3.
                markers.forEach((file, markerSet) -> items.add(Pair.of(
                        DisplayUtil.getFilename(file, true, true),
                        Integer.toString(markerSet.size() - 1) // subtract the NO_MARKER marker that is always there
                )));
                String result = DisplayUtil.createHtmlTable(headingColumns, items, Pair::first, Pair::second);
                sb.append(result);
                sb.append("<br>").append("<br>");
            }

            // build output and return it
            long duration = System.currentTimeMillis() - startTime;
            // Added in both modes, after the tables, using the time measured since startTime.
            sb.append("Finished in: ");
            sb.append(TimeStringUtil.asString(duration, TimeStringUtil.Unit.MILLISECONDS));
            // The text becomes the value of get() in done().
            return sb.toString();
        }

        /**
         * Runs on the event thread once doInBackground ends or the worker is cancelled. get()
         * either yields the text or throws; an ExecutionException is unwrapped, so its cause is
         * handled by the outer catches. The finally block runs on every path, including the early
         * returns, so the progress elements are hidden and the buttons reset even after an error
         * dialog or a cancel.
         */
        @Override
        protected void done() {

            // check status in order to handle exceptions and cancellation
            boolean cancelled = false;
            // Stays null unless get() returns, which is how the finally block tells success from
            // failure.
            String output = null;
            try {
                try {
                    // if this throws a CancellationException, this is handled in the catch branch
                    output = get();
                } catch (ExecutionException e) {
                    // this branch is for handling exceptions that occurred inside the "doInBackground" method
                    throw e.getCause();
                }

            } catch (IOException e) {
                // was a problem with opening one of the files
                JOptionPane.showMessageDialog(
                        ComparisonTopComponent.this,
                        "An error occurred while reading a file: " + e.getMessage(),
                        "Error: unable to read file",
                        JOptionPane.ERROR_MESSAGE);
                // The finally block still runs before returning, leaving output null so nothing is
                // displayed.
                return;
            } catch (CancellationException e) {
                // if this exception is thrown, this ensures we won't attempt to use output that is not available
                cancelled = true;
                // As for the IOException case, the finally block runs, but the flag keeps it from
                // showing any output.
                return;
            } catch (Throwable e) {
                // unexpected exception -> throw programmer error
                throw new RuntimeException(e);
            } finally {
                // True only when get() returned normally, so markers was filled if this was a
                // marker read.
                if (!cancelled && output != null) {
                    // can reach here if no exception occurred
                    assert output != null;
                    assert !isCancelled();

                    // update the output text pane
                    textPaneOutput.setText(output);

                    // if we were reading markers (instead of comparison) update the marker dropdowns
                    if (!compare) {
                        // Each panel's dropdown is replaced with the markers read for its file, so
                        // a marker chosen earlier is not carried over. A file removed during the
                        // run has no panel left.
                        markers.forEach((file, markerSet) -> {
                            if (inputFiles.containsKey(file))
                                inputFiles.get(file).setMarkers(markerSet);
                        });
                    }
                }

                // work is finished -> reset the buttons
                setProgressElementsVisible(false);
                // Re-enabled here because handleButtons never touches the Add button.
                buttonAdd.setEnabled(true);
                // Inside done() the worker already reports isDone(), so handleButtons treats the
                // window as idle and enables buttons by the current file count.
                handleButtons();
            }
        }

    }

    /**
     * cancel(true) also interrupts the worker thread; done() still runs later and goes down the
     * cancellation path, so it does not write output or markers into the emptied window.
     */
    @Override
    public void componentClosed() {
        if (comparisonWorker != null) {
            // the worker may still be running in the background: if window is closed cancel it.
            // also note that the SwingWorker done method is still called asynchronously even if it is cancelled
            comparisonWorker.cancel(true);
        }

        // Clearing the map, the panels and the output resets the window to its empty state for the
        // next time it is opened.
        inputFiles.clear();
        panelInputFiles.removeAll();
        textPaneOutput.setText("");
        // With the map empty, Read Markers and Compare end up disabled, whatever state the worker
        // is in.
        handleButtons();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonAdd;
    /**
     * Enabled only when no worker runs and there are at least two files.
     */
    private javax.swing.JButton buttonCompare;
    /**
     * Enabled only when no worker runs and there is at least one file.
     */
    private javax.swing.JButton buttonReadMarkers;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JLabel labelDrillDown;
    private javax.swing.JLabel labelShowGroups;
    private javax.swing.JLabel labelSingleFileProgress;
    private javax.swing.JLabel labelTotalProgress;
    private javax.swing.JPanel panelComboBoxes;
    private javax.swing.JPanel panelGroupCheckBoxes;
    /**
     * Holds one InputFilePanel per inputFiles entry, in the same order.
     */
    private javax.swing.JPanel panelInputFiles;
    /**
     * Single-file progress in percent, updated from the worker through invokeLater.
     */
    private javax.swing.JProgressBar progressBarSingle;
    /**
     * Overall progress in percent, updated from the worker through invokeLater.
     */
    private javax.swing.JProgressBar progressBarTotal;
    private javax.swing.JScrollPane scrollPaneDrillDown;
    private javax.swing.JScrollPane scrollPaneGroupCheckBoxes;
    private javax.swing.JScrollPane scrollPaneOutput;
    /**
     * Replaced with the HTML result of each successful run and cleared when the window closes.
     */
    private javax.swing.JTextPane textPaneOutput;
    // End of variables declaration//GEN-END:variables

}
