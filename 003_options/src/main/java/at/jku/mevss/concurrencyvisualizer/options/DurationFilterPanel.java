/*
 * Provides the options page for two independent duration filters: an absolute threshold, given as
 * a whole number in a chosen time unit, and a relative threshold, shown as a whole percentage and
 * stored as a fraction. Each filter has a check box that enables its input controls, and an
 * InputVerifier checks each text field. valid reuses those verifiers, but only for filters that
 * are switched on. load reads NbPreferences, or the defaults, into the controls and sets the
 * enabled states itself. store writes both flags, but writes a threshold only when its filter is
 * enabled. Check-box actions, text edits and unit selections all report to the controller through
 * changed().
 */
package at.jku.mevss.concurrencyvisualizer.options;

import at.jku.mevss.concurrencyvisualizer.shared.TimeStringUtil;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbPreferences;

public final class DurationFilterPanel extends javax.swing.JPanel {

    /**
     * Preference keys shared by load and store in this module's NbPreferences node.
     */
    public static final String ABSOLUTE_DURATION_FILTER_ENABLED_PREF = "absoluteDurationFilterEnabledPref";
    public static final String RELATIVE_DURATION_FILTER_ENABLED_PREF = "relativeDurationFilterEnabledPref";
    public static final String ABSOLUTE_DURATION_FILTER_THRESHOLD_PREF = "absoluteDurationFilterThresholdPref";
    public static final String RELATIVE_DURATION_FILTER_THRESHOLD_PREF = "relativeDurationFilterThresholdPref";
    public static final String ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_PREF = "absoluteDurationFilterThresholdUnitPref";
    /**
     * With both flags off by default, neither filter is active until the user enables it.
     */
    public static final boolean ABSOLUTE_DURATION_FILTER_ENABLED_DEFAULT = false;
    public static final boolean RELATIVE_DURATION_FILTER_ENABLED_DEFAULT = false;
    /**
     * The default absolute threshold is 1, read in
     * ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_DEFAULT, which makes it 1 millisecond.
     */
    public static final long ABSOLUTE_DURATION_FILTER_THRESHOLD_DEFAULT = 1;
    /**
     * Stored as a fraction. load shows 0.05 as 5, because it multiplies by 100 and rounds.
     */
    public static final double RELATIVE_DURATION_FILTER_THRESHOLD_DEFAULT = 0.05;
    /**
     * Kept as the unit's toString form, because store saves the selected unit that way and load
     * turns the string back into a unit with TimeStringUtil.Unit.parse.
     */
    public static final String ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_DEFAULT = TimeStringUtil.Unit.MILLISECONDS.toString();

    private final DurationFilterOptionsPanelController controller;
    /**
     * One listener is shared by both threshold fields, so any insert, removal or attribute change
     * calls controller.changed().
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

    DurationFilterPanel(DurationFilterOptionsPanelController controller) {
        this.controller = controller;
        initComponents();

        // Toggling the check box enables or disables the matching controls before the controller
        // is told about the change. The time-unit combo belongs to the absolute filter only.
        checkBoxAbsolute.addActionListener(a -> {
            textFieldAbsolute.setEnabled(checkBoxAbsolute.isSelected());
            comboBoxTimeUnit.setEnabled(checkBoxAbsolute.isSelected());
            controller.changed();
        });
        checkBoxRelative.addActionListener(a -> {
            textFieldRelative.setEnabled(checkBoxRelative.isSelected());
            labelRelativeUnitInfo.setEnabled(checkBoxRelative.isSelected());
            controller.changed();
        });
        // A non-negative long is accepted. For example, "0" and "250" pass, while "", "-1" and
        // "1.5" fail, because parseLong throws on them. Swing consults this verifier when focus
        // tries to leave the field, and valid calls it directly.
        textFieldAbsolute.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                String text = ((JTextField) input).getText();
                try {
                    long duration = Long.parseLong(text);
                    return duration >= 0;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
        // An int from 0 to 100 inclusive is accepted. For example, "100" passes, while "101", "-1"
        // and "5.5" fail. The number is a percentage, and store later divides it by 100.
        textFieldRelative.setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                String text = ((JTextField) input).getText();
                try {
                    int percentage = Integer.parseInt(text);
                    return percentage >= 0 && percentage <= 100;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
        textFieldAbsolute.getDocument().addDocumentListener(documentListener);
        textFieldRelative.getDocument().addDocumentListener(documentListener);

        // Offers every unit in declaration order. A change of selection reports to the controller
        // in the same way as a text edit.
        for (TimeStringUtil.Unit u : TimeStringUtil.Unit.values()) {
            comboBoxTimeUnit.addItem(u);
        }
        comboBoxTimeUnit.addItemListener(i -> this.controller.changed());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the components and the layout. The threshold fields, the percent label and the
        // combo start out disabled, which matches the two flags defaulting to false until load
        // applies the stored state.
        textPaneDurationFilterInfo = new javax.swing.JTextPane();
        textFieldAbsolute = new javax.swing.JTextField();
        textFieldRelative = new javax.swing.JTextField();
        labelRelativeUnitInfo = new javax.swing.JLabel();
        comboBoxTimeUnit = new at.jku.mevss.concurrencyvisualizer.shared.ComboBox();
        checkBoxRelative = new javax.swing.JCheckBox();
        checkBoxAbsolute = new javax.swing.JCheckBox();

        textPaneDurationFilterInfo.setEditable(false);
        textPaneDurationFilterInfo.setBorder(null);
        textPaneDurationFilterInfo.setText(org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.textPaneDurationFilterInfo.text")); // NOI18N
        textPaneDurationFilterInfo.setFocusable(false);
        textPaneDurationFilterInfo.setOpaque(false);

        textFieldAbsolute.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        // This initial text comes from the resource bundle, and load always replaces it with the
        // stored threshold.
        textFieldAbsolute.setText(org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.textFieldAbsolute.text")); // NOI18N
        textFieldAbsolute.setEnabled(false);

        textFieldRelative.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        textFieldRelative.setText(org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.textFieldRelative.text")); // NOI18N
        textFieldRelative.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(labelRelativeUnitInfo, org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.labelRelativeUnitInfo.text")); // NOI18N
        labelRelativeUnitInfo.setEnabled(false);

        comboBoxTimeUnit.setEnabled(false);

        org.openide.awt.Mnemonics.setLocalizedText(checkBoxRelative, org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.checkBoxRelative.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(checkBoxAbsolute, org.openide.util.NbBundle.getMessage(DurationFilterPanel.class, "DurationFilterPanel.checkBoxAbsolute.text")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the absolute row and the relative row share one column for the check
        // boxes. Each text field is fixed at 90 pixels, followed by the combo or the percent
        // label.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(textPaneDurationFilterInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                                        .addContainerGap())
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                        .addComponent(checkBoxRelative)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(textFieldRelative, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                        .addComponent(checkBoxAbsolute)
                                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(textFieldAbsolute, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                .addComponent(labelRelativeUnitInfo)
                                                .addComponent(comboBoxTimeUnit, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGap(0, 20, Short.MAX_VALUE))))
        );
        // Vertically, the info text comes first, then the absolute row with its unit combo, then
        // the relative row with its percent label. All items in a row are aligned on their
        // baselines.
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(textPaneDurationFilterInfo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(checkBoxAbsolute)
                                .addComponent(textFieldAbsolute, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(comboBoxTimeUnit, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(checkBoxRelative)
                                .addComponent(textFieldRelative, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(labelRelativeUnitInfo))
                        .addContainerGap(58, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * setSelected does not fire the check boxes' action listeners, so the enabled states are set
     * explicitly at the end. Without those four calls, a loaded filter could show as checked while
     * its inputs stayed disabled. The setText calls fire the document listener and therefore
     * report changes.
     */
    void load() {
        boolean absoluteEnabled = NbPreferences.forModule(DurationFilterPanel.class).getBoolean(ABSOLUTE_DURATION_FILTER_ENABLED_PREF, ABSOLUTE_DURATION_FILTER_ENABLED_DEFAULT);
        boolean relativeEnabled = NbPreferences.forModule(DurationFilterPanel.class).getBoolean(RELATIVE_DURATION_FILTER_ENABLED_PREF, RELATIVE_DURATION_FILTER_ENABLED_DEFAULT);
        checkBoxAbsolute.setSelected(absoluteEnabled);
        checkBoxRelative.setSelected(relativeEnabled);
        textFieldAbsolute.setText(Long.toString(NbPreferences.forModule(DurationFilterPanel.class).getLong(ABSOLUTE_DURATION_FILTER_THRESHOLD_PREF, ABSOLUTE_DURATION_FILTER_THRESHOLD_DEFAULT)));
        // Converts the stored fraction to a percentage. It is rounded to the nearest whole
        // percent, so a stored 0.29 (28.999... after the multiplication) shows as 29 again.
        textFieldRelative.setText(Long.toString(Math.round(NbPreferences.forModule(DurationFilterPanel.class).getDouble(RELATIVE_DURATION_FILTER_THRESHOLD_PREF, RELATIVE_DURATION_FILTER_THRESHOLD_DEFAULT) * 100.0d)));
        // Turns the stored unit string back into a TimeStringUtil.Unit to select it. This works
        // only while parse accepts the toString form that store writes.
        comboBoxTimeUnit.setSelectedItem(TimeStringUtil.Unit.parse(NbPreferences.forModule(DurationFilterPanel.class).get(ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_PREF, ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_DEFAULT)));

        // These four calls mirror what the check-box action listeners do when the user clicks.
        textFieldAbsolute.setEnabled(absoluteEnabled);
        textFieldRelative.setEnabled(relativeEnabled);
        comboBoxTimeUnit.setEnabled(absoluteEnabled);
        labelRelativeUnitInfo.setEnabled(relativeEnabled);
    }

    /**
     * The flags are always written. A threshold is written only while its filter is enabled, so a
     * disabled filter keeps its previously stored threshold, and text in a disabled field is never
     * parsed.
     */
    void store() {
        NbPreferences.forModule(DurationFilterPanel.class).putBoolean(ABSOLUTE_DURATION_FILTER_ENABLED_PREF, checkBoxAbsolute.isSelected());
        NbPreferences.forModule(DurationFilterPanel.class).putBoolean(RELATIVE_DURATION_FILTER_ENABLED_PREF, checkBoxRelative.isSelected());

        if (checkBoxAbsolute.isSelected()) {
            // parseLong throws NumberFormatException on text the verifier would reject. The
            // controller is expected to call store only after valid has returned true.
            NbPreferences.forModule(DurationFilterPanel.class).putLong(ABSOLUTE_DURATION_FILTER_THRESHOLD_PREF, Long.parseLong(textFieldAbsolute.getText()));
            NbPreferences.forModule(DurationFilterPanel.class).put(ABSOLUTE_DURATION_FILTER_THRESHOLD_UNIT_PREF, comboBoxTimeUnit.getSelectedItem().toString());
        }
        if (checkBoxRelative.isSelected()) {
            // Converts the whole percentage back to a fraction. For example, "25" becomes 25 /
            // 100.0 = 0.25. Integer.parseInt throws on text outside what the verifier accepts.
            NbPreferences.forModule(DurationFilterPanel.class).putDouble(RELATIVE_DURATION_FILTER_THRESHOLD_PREF, Integer.parseInt(textFieldRelative.getText()) / 100.0d);
        }
    }

    /**
     * Each filter is acceptable when it is switched off or when its verifier accepts the text. For
     * example, an unchecked absolute filter containing "abc" is valid, while a checked one
     * containing "-3" is not. Both filters must be acceptable for the panel to be valid.
     */
    boolean valid() {
        return ((checkBoxAbsolute.isSelected() && textFieldAbsolute.getInputVerifier().verify(textFieldAbsolute)) || !checkBoxAbsolute.isSelected())
                && ((checkBoxRelative.isSelected() && textFieldRelative.getInputVerifier().verify(textFieldRelative)) || !checkBoxRelative.isSelected());
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox checkBoxAbsolute;
    private javax.swing.JCheckBox checkBoxRelative;
    /**
     * Typed to TimeStringUtil.Unit, so store() reads the selected unit without a cast.
     */
    private at.jku.mevss.concurrencyvisualizer.shared.ComboBox<TimeStringUtil.Unit> comboBoxTimeUnit;
    private javax.swing.JLabel labelRelativeUnitInfo;
    private javax.swing.JTextField textFieldAbsolute;
    /**
     * Holds a whole-number percentage, not the stored fraction.
     */
    private javax.swing.JTextField textFieldRelative;
    private javax.swing.JTextPane textPaneDurationFilterInfo;
    // End of variables declaration//GEN-END:variables
}
