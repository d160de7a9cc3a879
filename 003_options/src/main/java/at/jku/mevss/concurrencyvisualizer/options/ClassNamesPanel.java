/*
 * Provides the options page where the user edits a multi-line list of class names together with a
 * start marker and an end marker used in that list. The controller drives the page. load copies
 * the module's NbPreferences values, or the defaults when a key is absent, into the text
 * components. store writes the raw text back, and valid decides whether the current input may be
 * accepted. Every edit to any of the three documents calls controller.changed(), so the controller
 * learns of changes as the user types. The two marker fields are hidden, yet they still take part
 * in load, store and valid.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbPreferences;

public final class ClassNamesPanel extends javax.swing.JPanel {

    /**
     * Preference keys shared by load and store, looked up in the NbPreferences node of this
     * module.
     */
    public static final String COND_WAIT_PREF = "condWaitPref";
    public static final String START_LITERAL_PATTERN_MARKER_PREF = "startLiteralPatternMarkerPref";
    public static final String END_LITERAL_PATTERN_MARKER_PREF = "endLiteralPatternMarkerPref";
    /**
     * Default class-name list, with one entry per line, each wrapped in the default markers "<"
     * and ">". The entries are joined with System.lineSeparator(), so the default text ends its
     * lines with the platform's separator. load shows this text only while no value is stored
     * under COND_WAIT_PREF.
     */
    public static final String COND_WAIT_DEFAULT
            = "<java.util.concurrent.locks.AbstractQueuedSynchronizer$ConditionObject>" + System.lineSeparator()
            + "<java.util.concurrent.ScheduledThreadPoolExecutor$ScheduledFutureTask>" + System.lineSeparator()
            + "<java.util.concurrent.CountDownLatch$Sync>" + System.lineSeparator()
            + "<java.util.concurrent.SynchronousQueue$TransferStack>" + System.lineSeparator()
            + "<java.util.concurrent.FutureTask>" + System.lineSeparator()
            + "<com.google.common.util.concurrent.AbstractFuture$Sync>";
    /**
     * Default markers. They match the brackets around each entry in COND_WAIT_DEFAULT, and they
     * are the same characters that initComponents puts into the marker fields.
     */
    public static final String START_LITERAL_PATTERN_MARKER_DEFAULT = "<";
    public static final String END_LITERAL_PATTERN_MARKER_DEFAULT = ">";

    /**
     * Receives a changed() call for every edit made in this panel.
     */
    private final ClassNamesOptionsPanelController controller;
    /**
     * One listener instance is shared by all three documents. Inserts, removals and attribute
     * changes all report the same way, since the controller only needs to know that something
     * changed.
     */
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
            controller.changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            controller.changed();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            controller.changed();
        }
    };

    /**
     * The listeners are attached only after initComponents has created the components. The "<" and
     * ">" that initComponents writes into the marker fields therefore do not trigger
     * controller.changed().
     */
    ClassNamesPanel(ClassNamesOptionsPanelController controller) {
        this.controller = controller;
        initComponents();

        textFieldStartLiteralPatternMarker.getDocument().addDocumentListener(documentListener);
        textFieldEndLiteralPatternMarker.getDocument().addDocumentListener(documentListener);
        textAreaClassNames.getDocument().addDocumentListener(documentListener);

        // the literal pattern marker options are hidden
        labelStartLiteralPatternMarkerInfo.setVisible(false);
        // A hidden marker field keeps its text. If that text is blank, valid still rejects the
        // panel even though the user cannot see the field.
        labelEndLiteralPatternMarkerInfo.setVisible(false);
        textFieldStartLiteralPatternMarker.setVisible(false);
        textFieldEndLiteralPatternMarker.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the components and the layout. The marker fields start out with the default
        // markers, and load later replaces every text with the stored preference.
        textPaneClassNamesInfo = new javax.swing.JTextPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        textAreaClassNames = new javax.swing.JTextArea();
        labelStartLiteralPatternMarkerInfo = new javax.swing.JLabel();
        labelEndLiteralPatternMarkerInfo = new javax.swing.JLabel();
        textFieldEndLiteralPatternMarker = new javax.swing.JTextField();
        textFieldStartLiteralPatternMarker = new javax.swing.JTextField();

        // The info pane is read-only, borderless, transparent and not focusable, so its text
        // appears as plain explanatory text rather than as an input.
        textPaneClassNamesInfo.setEditable(false);
        textPaneClassNamesInfo.setBorder(null);
        textPaneClassNamesInfo.setText(org.openide.util.NbBundle.getMessage(ClassNamesPanel.class, "ClassNamesPanel.textPaneClassNamesInfo.text")); // NOI18N
        textPaneClassNamesInfo.setFocusable(false);
        textPaneClassNamesInfo.setOpaque(false);

        textAreaClassNames.setColumns(20);
        textAreaClassNames.setRows(5);
        jScrollPane1.setViewportView(textAreaClassNames);

        org.openide.awt.Mnemonics.setLocalizedText(labelStartLiteralPatternMarkerInfo, org.openide.util.NbBundle.getMessage(ClassNamesPanel.class, "ClassNamesPanel.labelStartLiteralPatternMarkerInfo.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(labelEndLiteralPatternMarkerInfo, org.openide.util.NbBundle.getMessage(ClassNamesPanel.class, "ClassNamesPanel.labelEndLiteralPatternMarkerInfo.text")); // NOI18N

        textFieldEndLiteralPatternMarker.setText(">");

        textFieldStartLiteralPatternMarker.setText("<");

        // The layout stacks, from top to bottom, the info text, the start-marker row, the
        // end-marker row and the class-name list. Only the scroll pane has an unbounded maximum
        // height, so any extra vertical space goes to the list.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addComponent(jScrollPane1)
                                .addComponent(textPaneClassNamesInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(labelStartLiteralPatternMarkerInfo)
                                                .addComponent(labelEndLiteralPatternMarkerInfo))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                .addComponent(textFieldEndLiteralPatternMarker)
                                                .addComponent(textFieldStartLiteralPatternMarker, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))
                                        .addGap(0, 0, Short.MAX_VALUE)))
                        .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(textPaneClassNamesInfo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(labelStartLiteralPatternMarkerInfo)
                                .addComponent(textFieldStartLiteralPatternMarker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(labelEndLiteralPatternMarkerInfo)
                                .addComponent(textFieldEndLiteralPatternMarker, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 125, Short.MAX_VALUE)
                        .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each get returns the stored string, or the default when the key is absent. A stored empty
     * list stays empty and does not fall back to COND_WAIT_DEFAULT. Each setText fires the
     * document listener, so loading also calls controller.changed().
     */
    void load() {
        textFieldStartLiteralPatternMarker.setText(NbPreferences.forModule(ClassNamesPanel.class).get(START_LITERAL_PATTERN_MARKER_PREF, START_LITERAL_PATTERN_MARKER_DEFAULT));
        textFieldEndLiteralPatternMarker.setText(NbPreferences.forModule(ClassNamesPanel.class).get(END_LITERAL_PATTERN_MARKER_PREF, END_LITERAL_PATTERN_MARKER_DEFAULT));
        textAreaClassNames.setText(NbPreferences.forModule(ClassNamesPanel.class).get(COND_WAIT_PREF, COND_WAIT_DEFAULT));
    }

    /**
     * Writes the text exactly as typed, with no trimming and no splitting into lines. The reader
     * of COND_WAIT_PREF has to accept whatever line separators and whitespace the text area
     * contains.
     */
    void store() {
        NbPreferences.forModule(ClassNamesPanel.class).put(START_LITERAL_PATTERN_MARKER_PREF, textFieldStartLiteralPatternMarker.getText());
        NbPreferences.forModule(ClassNamesPanel.class).put(END_LITERAL_PATTERN_MARKER_PREF, textFieldEndLiteralPatternMarker.getText());
        NbPreferences.forModule(ClassNamesPanel.class).put(COND_WAIT_PREF, textAreaClassNames.getText());
    }

    /**
     * Each marker must contain at least one non-whitespace character. For example, " " is rejected
     * and "<" is accepted. The class-name list is not checked, so an empty list is valid.
     */
    boolean valid() {
        return !textFieldStartLiteralPatternMarker.getText().isEmpty() && !textFieldStartLiteralPatternMarker.getText().trim().equals("")
                && !textFieldEndLiteralPatternMarker.getText().isEmpty() && !textFieldEndLiteralPatternMarker.getText().trim().equals("");
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel labelEndLiteralPatternMarkerInfo;
    private javax.swing.JLabel labelStartLiteralPatternMarkerInfo;
    /**
     * Holds the whole class-name list as a single string, one entry per line, with the entries
     * wrapped in the markers.
     */
    private javax.swing.JTextArea textAreaClassNames;
    private javax.swing.JTextField textFieldEndLiteralPatternMarker;
    private javax.swing.JTextField textFieldStartLiteralPatternMarker;
    private javax.swing.JTextPane textPaneClassNamesInfo;
    // End of variables declaration//GEN-END:variables
}
