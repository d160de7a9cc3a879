/*
 * Shows lock contention as a calling-context tree in a tree table, with total and self durations
 * for the contending and owning sides. A settings row picks the tree's direction, whether full
 * method names are shown, and which of the four duration columns are visible. computeCCTree takes
 * the parent view's cached contentions and group selection and hands them to a background worker.
 * The worker merges every stack into one tree and reports progress to a bar in the status bar.
 * When it finishes, it applies the duration filters from the preferences, installs the tree in the
 * display model, and reports the time from contentions in groups that were not selected.
 */
package at.jku.mevss.concurrencyvisualizer.cct;

import at.jku.mevss.concurrencyvisualizer.MainViewTopComponent;
import at.jku.mevss.concurrencyvisualizer.OutlineTime;
import at.jku.mevss.concurrencyvisualizer.OutlineTimeCellRenderer;
import at.jku.mevss.concurrencyvisualizer.StatusBar;
import at.jku.mevss.concurrencyvisualizer.options.ClassNamesPanel;
import at.jku.mevss.concurrencyvisualizer.options.DurationFilterPanel;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBox;
import at.jku.mevss.concurrencyvisualizer.shared.ComboBoxModel;
import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;
import at.jku.mevss.concurrencyvisualizer.util.DisplayUtil;
import at.jku.mevss.concurrencyvisualizer.util.LayoutUtil;
import at.jku.mevss.concurrencyvisualizer.util.ListIteratorReverser;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TooManyListenersException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import org.netbeans.swing.etable.ETableColumn;
import org.netbeans.swing.etable.ETableColumnModel;
import org.netbeans.swing.outline.DefaultOutlineModel;
import org.netbeans.swing.outline.Outline;
import org.netbeans.swing.outline.RenderDataProvider;
import org.openide.awt.Mnemonics;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import sun.evtracing.parser.metadata.JavaMethod;
import sun.evtracing.parser.metadata.JavaStack;
import sun.evtracing.parser.metadata.JavaStackFrame;
import sun.evtracing.processing.statistics.metadata.Contention;
import sun.evtracing.processing.statistics.metadata.Group;

/**
 * Needs setParentComponent before computeCCTree can do anything, because both the inputs and the
 * unaccounted-time output go through that parent. Only the most recently started worker updates
 * the display.
 */
public class CCTreePanel extends JPanel {
    /**
     * These two strings are both the combo box items and the values computeCCTree compares the
     * selection against, so the texts must stay identical in both places.
     */
    private static final String DISPLAY_MODE_ENTRY_METHODS = "Explore from entry methods";
    private static final String DISPLAY_MODE_EXEC_METHODS = "Explore from contending methods";

    private final CCTreeDisplayModel model;
    private final StatusBar statusBar;
    private final JProgressBar statusBarProgressBarCCT = new JProgressBar();
    /**
     * One listener is shared by every worker and is detached from any worker that gets replaced.
     * It reacts only to SwingWorker's "progress" property, whose value is an Integer from 0 to
     * 100.
     */
    private final PropertyChangeListener progressListener = evt -> {
        if ("progress".equals(evt.getPropertyName())) {
            statusBarProgressBarCCT.setValue((int) evt.getNewValue());
        }
    };

    /**
     * The latest worker started by computeCCTree, or null before the first run. A replaced worker
     * is cancelled, not joined.
     */
    private CCTreeWorker worker = null;
    private MainViewTopComponent main = null;

    public CCTreePanel() {
        initComponents();

        // Re-runs the horizontal-scrollbar layout helper for the settings pane on every resize
        // while the panel is visible, and whenever the panel is shown.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (isShowing()) {
                    LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneSettings);
                }
            }

            @Override
            public void componentShown(ComponentEvent e) {
                LayoutUtil.handleHorizontalScrollbarLayout(scrollPaneSettings);
            }
        });

        statusBar = Lookup.getDefault().lookup(StatusBar.class);

        statusBarProgressBarCCT.setStringPainted(true);

        // The model serves as both the tree model and the row model of the outline. It is given a
        // translucent light blue (alpha 30) at construction.
        model = new CCTreeDisplayModel(new Color(160, 200, 255, 30));
        outline.setGridColor(Color.WHITE);
        outline.setRootVisible(false);
        outline.setRenderDataProvider(new CCTreeRenderDataProvider());
        outline.setModel(DefaultOutlineModel.createOutlineModel(model, model));

        // Column 0 is the tree column with the method names. Columns 1 to 4 are the model's
        // duration columns in this order, and they are kept as column objects so the checkbox
        // actions and the listener below always address the same columns.
        ETableColumnModel columnModel = (ETableColumnModel) outline.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(300);
        final TableColumn columnTotalContending = columnModel.getColumn(1);
        final TableColumn columnSelfContending = columnModel.getColumn(2);
        final TableColumn columnTotalOwner = columnModel.getColumn(3);
        final TableColumn columnSelfOwner = columnModel.getColumn(4);

        comboBoxDisplayMode.setModel(new ComboBoxModel<>(Arrays.asList(
                DISPLAY_MODE_ENTRY_METHODS,
                DISPLAY_MODE_EXEC_METHODS)));
        // Changing the display mode immediately rebuilds the tree with the new root direction.
        comboBoxDisplayMode.addItemSelectedAction(evt -> computeCCTree());

        checkBoxTotalContending.addActionListener(
                evt -> columnModel.setColumnHidden(columnTotalContending, !checkBoxTotalContending.isSelected()));
        checkBoxSelfContending.addActionListener(
                evt -> columnModel.setColumnHidden(columnSelfContending, !checkBoxSelfContending.isSelected()));
        checkBoxTotalOwner.addActionListener(
                evt -> columnModel.setColumnHidden(columnTotalOwner, !checkBoxTotalOwner.isSelected()));
        checkBoxSelfOwner.addActionListener(
                evt -> columnModel.setColumnHidden(columnSelfOwner, !checkBoxSelfOwner.isSelected()));

        // The checkbox listeners fire only on user clicks, so the initial checkbox states are
        // applied here once. With the defaults set in initComponents, the two owner columns start
        // hidden.
        columnModel.setColumnHidden(columnTotalContending, !checkBoxTotalContending.isSelected());
        columnModel.setColumnHidden(columnSelfContending, !checkBoxSelfContending.isSelected());
        columnModel.setColumnHidden(columnTotalOwner, !checkBoxTotalOwner.isSelected());
        columnModel.setColumnHidden(columnSelfOwner, !checkBoxSelfOwner.isSelected());

        // The initial sort is by total contending time, not ascending, as sort rank 1.
        columnModel.setColumnSorted((ETableColumn) columnTotalContending, false, 1);

        // Whenever the column model gains or loses a column, the checkboxes are refreshed from
        // each column's hidden state. This keeps them correct when columns are shown or hidden
        // other than through the checkboxes.
        columnModel.addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnAdded(TableColumnModelEvent e) {
                syncColumnCheckBoxes();
            }

            @Override
            public void columnRemoved(TableColumnModelEvent e) {
                syncColumnCheckBoxes();
            }

            @Override
            public void columnMoved(TableColumnModelEvent e) {
                // do nothing
            }

            @Override
            public void columnMarginChanged(ChangeEvent e) {
                // do nothing
            }

            @Override
            public void columnSelectionChanged(ListSelectionEvent e) {
                // do nothing
            }

            private void syncColumnCheckBoxes() {
                // The refresh is deferred to a later event-queue turn, so it reads the hidden
                // state only after the change that fired the event has completed.
                SwingUtilities.invokeLater(() -> {
                    checkBoxTotalContending.setSelected(!columnModel.isColumnHidden(columnTotalContending));
                    checkBoxSelfContending.setSelected(!columnModel.isColumnHidden(columnSelfContending));
                    checkBoxTotalOwner.setSelected(!columnModel.isColumnHidden(columnTotalOwner));
                    checkBoxSelfOwner.setSelected(!columnModel.isColumnHidden(columnSelfOwner));
                });
            }
        });
    }

    /**
     * Stores the view that supplies the cached contentions and group selection and receives the
     * unaccounted contention time.
     */
    public void setParentComponent(MainViewTopComponent main) {
        this.main = main;
    }

    /**
     * Starts a background rebuild of the tree. It does nothing while there is no parent or the
     * parent has no cached contentions yet, so a combo box change made before data exists is
     * silently ignored.
     */
    public void computeCCTree() {
        if (main == null || main.getCachedContentions() == null) {
            return;
        }

        // Only one worker is active at a time. A running one is cancelled, and its progress
        // listener is detached so it no longer drives the shared progress bar. Its result is
        // discarded in done(), which cancel runs at once on this thread.
        if (worker != null && !worker.isDone()) {
            worker.cancel(true);
            worker.removePropertyChangeListener(progressListener);
        }
        // The progress bar is inserted at position 0 of the status bar and removed again in
        // done(); it is added after the cancel, so the cancelled worker's done() cannot remove it.
        statusBar.addItem(0, statusBarProgressBarCCT);
        List<Contention> cachedContentions = main.getCachedContentions();
        // The worker gets its own copy of the group set through clone, so later changes to the
        // parent's selection do not affect a running build.
        EnumSet<Group> selectedGroups = main.getCurrentGroupSelection();
        // In the contending-methods mode each stack is walked in its forward order. In the
        // entry-methods mode it is walked reversed.
        boolean execMethodsAsRoots = DISPLAY_MODE_EXEC_METHODS.equals(comboBoxDisplayMode.getSelectedItem());
        worker = new CCTreeWorker(cachedContentions, selectedGroups.clone(), execMethodsAsRoots);
        worker.addPropertyChangeListener(progressListener);
        worker.execute();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        outline = new Outline();
        scrollPaneSettings = new JScrollPane();
        jPanel2 = new JPanel();
        labelDisplayMode = new JLabel();
        comboBoxDisplayMode = new ComboBox<String>();
        checkBoxShowFullInfo = new JCheckBox();
        jPanel1 = new JPanel();
        labelShownColumns = new JLabel();
        checkBoxTotalContending = new JCheckBox();
        checkBoxTotalOwner = new JCheckBox();
        checkBoxSelfContending = new JCheckBox();
        checkBoxSelfOwner = new JCheckBox();

        // The generated code below builds a settings row above the outline; both sit inside scroll
        // panes.
        jScrollPane1.setViewportView(outline);

        scrollPaneSettings.setBorder(null);
        // The settings pane never scrolls vertically, so only a horizontal scrollbar can appear
        // when the settings row is wider than the panel.
        scrollPaneSettings.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPaneSettings.setViewportBorder(null);

        Mnemonics.setLocalizedText(labelDisplayMode, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.labelDisplayMode.text")); // NOI18N

        // Full method names are on by default. Turning this off makes the renderer show
        // abbreviated names without parameters.
        checkBoxShowFullInfo.setSelected(true);
        Mnemonics.setLocalizedText(checkBoxShowFullInfo, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.checkBoxShowFullInfo.text")); // NOI18N
        checkBoxShowFullInfo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkBoxShowFullInfoActionPerformed(evt);
            }
        });

        jPanel1.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(labelShownColumns, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.labelShownColumns.text")); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 0, 0, 5);
        jPanel1.add(labelShownColumns, gridBagConstraints);

        // Only the two contending columns start checked. The grid columns place the boxes in the
        // visual order total contending, self contending, total owner, self owner, which differs
        // from the order in which they are created.
        checkBoxTotalContending.setSelected(true);
        Mnemonics.setLocalizedText(checkBoxTotalContending, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.checkBoxTotalContending.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jPanel1.add(checkBoxTotalContending, gridBagConstraints);

        Mnemonics.setLocalizedText(checkBoxTotalOwner, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.checkBoxTotalOwner.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jPanel1.add(checkBoxTotalOwner, gridBagConstraints);

        checkBoxSelfContending.setSelected(true);
        Mnemonics.setLocalizedText(checkBoxSelfContending, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.checkBoxSelfContending.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jPanel1.add(checkBoxSelfContending, gridBagConstraints);

        Mnemonics.setLocalizedText(checkBoxSelfOwner, NbBundle.getMessage(CCTreePanel.class, "CCTreePanel.checkBoxSelfOwner.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 5);
        jPanel1.add(checkBoxSelfOwner, gridBagConstraints);

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(labelDisplayMode)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(comboBoxDisplayMode, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE)
                                .addGap(18, 18, 18)
                                .addComponent(checkBoxShowFullInfo))
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(jPanel2Layout.createSequentialGroup()
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(labelDisplayMode)
                                                .addComponent(comboBoxDisplayMode, GroupLayout.PREFERRED_SIZE,
                                                              GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                .addComponent(checkBoxShowFullInfo))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE))
                );

        scrollPaneSettings.setViewportView(jPanel2);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 840, Short.MAX_VALUE)
                                                .addComponent(scrollPaneSettings))
                                .addContainerGap())
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollPaneSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                              GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 504, Short.MAX_VALUE)
                                .addContainerGap())
                );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The display name is recomputed on every paint from the checkbox, so a repaint is enough and
     * the tree is not rebuilt.
     */
    private void checkBoxShowFullInfoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkBoxShowFullInfoActionPerformed
        outline.repaint();
    }//GEN-LAST:event_checkBoxShowFullInfoActionPerformed

    // <editor-fold defaultstate="collapsed" desc="Variables declaration - do not modify//GEN-BEGIN:variables">
    private JCheckBox checkBoxSelfContending;
    private JCheckBox checkBoxSelfOwner;
    private JCheckBox checkBoxShowFullInfo;
    private JCheckBox checkBoxTotalContending;
    private JCheckBox checkBoxTotalOwner;
    private ComboBox<String> comboBoxDisplayMode;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JLabel labelDisplayMode;
    private JLabel labelShownColumns;
    private Outline outline;
    private JScrollPane scrollPaneSettings;
    // End of variables declaration//GEN-END:variables

    private static final Icon EMPTY_ICON = new ImageIcon();

    /**
     * Provides display information for the {@link CCTreeNode} objects.
     */
    private class CCTreeRenderDataProvider implements RenderDataProvider {
        @Override
        public String getDisplayName(Object o) {
            // The rendered object is a CCTreeNode, and the returned text is treated as HTML
            // because isHtmlDisplayName returns true.
            JavaMethod method = ((CCTreeNode) o).getMethod();
            return checkBoxShowFullInfo.isSelected()
                    ? DisplayUtil.getFullMethodName(method, true)
                    : DisplayUtil.getAbbreviatedFullMethodNameWithoutParams(method, true);
        }

        @Override
        public boolean isHtmlDisplayName(Object o) {
            return true;
        }

        @Override
        public Color getBackground(Object o) {
            CCTreeNode node = ((CCTreeNode) o);
            // The depth counts the node itself and all its ancestors, so the hidden root has depth
            // 1. Its children have depth 2 and get the lighter gray, grandchildren have depth 3
            // and get the darker gray, and so on, in alternating bands.
            int depth = 0;
            do {
                depth++;
                node = node.getParent();
            } while (node != null);
            return (depth % 2) == 0 ? new Color(245, 245, 245) : new Color(210, 210, 210);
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
            // An empty image icon rather than null, so that tree rows get an icon with nothing
            // painted in it.
            return EMPTY_ICON;
        }

    }

    /**
     * Builds the tree off the event thread in doInBackground, then finishes on the event thread in
     * done(), where filtering, model installation and the status bar cleanup happen.
     */
    private class CCTreeWorker extends SwingWorker<CCTree, Object> {

        private final List<Contention> contentions;
        private final EnumSet<Group> selectedGroups;
        private final boolean execMethodsAsRoots;
        /**
         * Both counters are written only by doInBackground. done() reads unaccountedContentionTime
         * after get() has returned.
         */
        private long unaccountedContentionTime = 0L;
        private int processedContentions = 0;

        public CCTreeWorker(List<Contention> contentions, EnumSet<Group> selectedGroups,
                            boolean execMethodsAsRoots) {
            this.contentions = contentions;
            this.selectedGroups = selectedGroups;
            this.execMethodsAsRoots = execMethodsAsRoots;
        }

        @Override
        protected CCTree doInBackground() throws Exception {
            // Each contention in a selected group adds its duration twice: once along its
            // contending stack in the contending column, and once along its owner stack in the
            // owner column. Stacks that are unset, or identical to one of the sentinel stacks
            // UNKNOWN, UNCONTENDED and READERS, become a single matching placeholder child of the
            // root instead of a path.
            CCTree tree = new CCTree(CCTreeNode.newRoot());
            contentions.forEach(c -> {
                if (selectedGroups.contains(c.group)) {
                    // The sentinel checks use reference equality, so only the shared sentinel
                    // instances match here. Any other stack is added frame by frame through
                    // addSite.
                    if (!c.contendingSite.isSet()) {
                        tree.getRoot().addOrMergeChild(JavaMethod.MISSING, c.duration, 0L);
                    } else if (c.contendingSite == JavaStack.UNKNOWN) {
                        tree.getRoot().addOrMergeChild(JavaMethod.UNKNOWN, c.duration, 0L);
                    } else if (c.contendingSite == JavaStack.UNCONTENDED) {
                        tree.getRoot().addOrMergeChild(JavaMethod.UNCONTENDED, c.duration, 0L);
                    } else if (c.contendingSite == JavaStack.READERS) {
                        tree.getRoot().addOrMergeChild(JavaMethod.READERS, c.duration, 0L);
                    } else {
                        addSite(tree, c.contendingSite, c.duration, 0L, execMethodsAsRoots);
                    }
                    if (!c.ownerSite.isSet()) {
                        tree.getRoot().addOrMergeChild(JavaMethod.MISSING, 0L, c.duration);
                    } else if (c.ownerSite == JavaStack.UNKNOWN) {
                        tree.getRoot().addOrMergeChild(JavaMethod.UNKNOWN, 0L, c.duration);
                    } else if (c.ownerSite == JavaStack.UNCONTENDED) {
                        tree.getRoot().addOrMergeChild(JavaMethod.UNCONTENDED, 0L, c.duration);
                    } else if (c.ownerSite == JavaStack.READERS) {
                        tree.getRoot().addOrMergeChild(JavaMethod.READERS, 0L, c.duration);
                    } else {
                        addSite(tree, c.ownerSite, 0L, c.duration, execMethodsAsRoots);
                    }
                } else if (c.group != Group.Uncontended) {
                    unaccountedContentionTime += c.duration;
                }
                processedContentions++;
                // The progress is an integer percentage of the contentions processed so far. For
                // example, after 3 of 8 it is 300 / 8 = 37. The list cannot be empty here, because
                // forEach runs this body only when there are elements.
                setProgress((processedContentions * 100) / contentions.size());
            });
            // Only leaf nodes of paths received durations, so the totals are recomputed over the
            // whole tree before use.
            tree.recomputeTotals(execMethodsAsRoots);
            // In the contending-methods mode, each first-level node's self times are set equal to
            // its totals.
            if (execMethodsAsRoots) {
                for (CCTreeNode n : tree.getRoot().getChildren()) {
                    n.setSelfContending(n.getTotalContending());
                    n.setSelfOwner(n.getTotalOwner());
                }
            }
            return tree;
        }

        /**
         * Walks one stack from the root, creating or merging one node per frame. Only the node for
         * the final frame gets the durations; intermediate frames are merged with 0, 0. For
         * example, frames a, b, c with contending duration 5 yield root→a(0)→b(0)→c(5). The same
         * path from a second contention merges into the existing nodes.
         */
        private void addSite(CCTree tree, JavaStack site, long durationContending, long durationOwner,
                             boolean execMethodsAsRoots) {
            ListIterator<JavaStackFrame> it = execMethodsAsRoots
                    ? site.iterator()
                    : new ListIteratorReverser<>(site.lastIterator()).iterator();
            CCTreeNode current = tree.getRoot();
            while (it.hasNext()) {
                JavaMethod m = it.next().method();
                if (!it.hasNext()) {
                    current = current.addOrMergeChild(m, durationContending, durationOwner);
                } else {
                    current = current.addOrMergeChild(m, 0L, 0L);
                }
            }
        }

        @Override
        protected void done() {
            // The result is applied only when get() returned a tree. A cancellation or a failure
            // skips the update, but the progress bar is still removed from the status bar.
            boolean cancelled = false;
            CCTree tree = null;
            try {
                try {
                    tree = get();
                } catch (ExecutionException e) {
                    // Unwraps the worker's own exception, so the catch below rethrows the real
                    // cause wrapped in a RuntimeException.
                    throw e.getCause();
                }
            } catch (CancellationException e) {
                cancelled = true;
            } catch (Throwable e) {
                // no tree was built, so the finally block skips the update as for a cancel
                cancelled = true;
                throw new RuntimeException(e);
            } finally {
                // try-finally block to ensure transition to ready state even if exception is caught
                if (!cancelled) {
                    assert tree != null;
                    assert !isCancelled();

                    // The filter settings are read from the preferences of the module containing
                    // ClassNamesPanel, using DurationFilterPanel's keys. The relative threshold
                    // falls back to 1.0 when it has not been stored.
                    Preferences options = NbPreferences.forModule(ClassNamesPanel.class);

                    boolean absoluteDurationFilterEnabled = options.getBoolean(
                            DurationFilterPanel.ABSOLUTE_DURATION_FILTER_ENABLED_PREF,
                            DurationFilterPanel.ABSOLUTE_DURATION_FILTER_ENABLED_DEFAULT);
                    boolean relativeDurationFilterEnabled = options.getBoolean(
                            DurationFilterPanel.RELATIVE_DURATION_FILTER_ENABLED_PREF,
                            DurationFilterPanel.RELATIVE_DURATION_FILTER_ENABLED_DEFAULT);

                    if (absoluteDurationFilterEnabled || relativeDurationFilterEnabled) {
                        double relativeDurationFilterThreshold = options.getDouble(
                                DurationFilterPanel.RELATIVE_DURATION_FILTER_THRESHOLD_PREF,
                                1.0);

                        long absoluteDurationFilterThreshold = options.getLong(
                                DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_PREF,
                                DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_DEFAULT);
                        TimeStringUtil.Unit unit = TimeStringUtil.Unit.parse(options.get(
                                DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_PREF,
                                DurationFilterPanel.ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_DEFAULT));
                        // The absolute threshold is stored together with a unit and is converted
                        // to nanoseconds here, before it is compared with the node totals.
                        absoluteDurationFilterThreshold = unit.toNanos(absoluteDurationFilterThreshold);

                        hideNodes(tree.getRoot(), absoluteDurationFilterEnabled, relativeDurationFilterEnabled,
                                  absoluteDurationFilterThreshold, relativeDurationFilterThreshold);
                    }

                    try {
                        // If installing the tree throws this exception, the stack trace is printed
                        // and the renderer and repaint below still run.
                        model.setTree(tree);
                    } catch (TooManyListenersException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                    // A new time renderer is installed for every tree and given that tree's total,
                    // because the total changes with each tree.
                    outline.setDefaultRenderer(OutlineTime.class, new OutlineTimeCellRenderer(tree.getTotal()));
                    outline.repaint();

                    main.setUnaccountedContentionTime(unaccountedContentionTime);
                }
                statusBar.removeItem(statusBarProgressBarCCT);
            }
        }

        /**
         * Prunes each node's children in place, top-down. The threshold is computed per parent
         * from its larger total and the relative fraction, from the absolute value, or from the
         * higher of the two when both filters are enabled. For example, with parent totals 1000
         * and 400, a fraction of 0.05 and an absolute value of 100, the threshold is max(50, 100)
         * = 100.
         */
        private void hideNodes(CCTreeNode parent, boolean absoluteEnabled, boolean relativeEnabled,
                               long absoluteThreshold, double relativeThreshold) {
            assert absoluteEnabled || relativeEnabled;
            if (parent != null) {
                long threshold;
                if (absoluteEnabled && relativeEnabled) {
                    threshold = Math.max((long) (Math.max(parent.getTotalContending(), parent.getTotalOwner())
                            * relativeThreshold), absoluteThreshold);
                } else if (absoluteEnabled) {
                    threshold = absoluteThreshold;
                } else {
                    threshold = (long) (Math.max(parent.getTotalContending(), parent.getTotalOwner()) * relativeThreshold);
                }

                long hiddenContending = 0L;
                long hiddenOwner = 0L;
                boolean createHiddenNode = false;
                for (Iterator<CCTreeNode> it = parent.getChildren().iterator(); it.hasNext(); ) {
                    CCTreeNode node = it.next();
                    // A child is hidden only when both of its totals are below the threshold. The
                    // placeholder methods READERS, UNCONTENDED, UNKNOWN and MISSING are always
                    // kept. Kept children are filtered recursively; removed ones are not visited.
                    if ((node.getTotalContending() < threshold) && (node.getTotalOwner() < threshold)
                            && (node.getMethod() != JavaMethod.READERS)
                            && (node.getMethod() != JavaMethod.UNCONTENDED)
                            && (node.getMethod() != JavaMethod.UNKNOWN)
                            && (node.getMethod() != JavaMethod.MISSING)) {
                        it.remove();
                        hiddenContending += node.getTotalContending();
                        hiddenOwner += node.getTotalOwner();
                        createHiddenNode = true;
                    } else {
                        hideNodes(node, absoluteEnabled, relativeEnabled, absoluteThreshold, relativeThreshold);
                    }
                }
                // The removed children's totals are summed into one HIDDEN child of the parent. It
                // is added after the loop, so it is never tested against the threshold itself.
                // Nothing is added when no child was removed.
                if (createHiddenNode) {
                    parent.addOrMergeChild(JavaMethod.HIDDEN, hiddenContending, hiddenOwner);
                }
            }
        }

    }

}
