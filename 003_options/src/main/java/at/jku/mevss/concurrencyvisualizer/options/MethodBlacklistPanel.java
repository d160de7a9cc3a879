/*
 * Holds an editable multi-line list of blacklist patterns and saves it as one string in module
 * preferences. The constructor builds the form, then attaches a listener so that every edit to the
 * text area is reported to the controller through changed(). load() fills the text area from
 * preferences and falls back to the default list when no value is stored. store() writes the text
 * back unchanged, and valid() accepts any content, including an empty list.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public final class MethodBlacklistPanel extends JPanel
{
   public static final String METHOD_BLACKLIST_PREF = "methodBlacklistPref";
   /**
    * Default list with one entry per line, written in regular-expression syntax: javax\\..*
    * matches any name starting with "javax.". Entries are joined with the platform line separator,
    * so the default text contains \n on some systems and \r\n on others.
    */
   public static final String METHOD_BLACKLIST_DEFAULT
      = "javax\\..*" + System.lineSeparator()
      + "com\\.sun\\..*" + System.lineSeparator()
      + "com\\.oracle\\..*" + System.lineSeparator()
      + "sun\\..*" + System.lineSeparator()
      + "java\\.util\\.concurrent\\.locks\\..*" + System.lineSeparator()
      + "Monitor::.*"
      ;

   
   private final MethodBlacklistOptionsPanelController controller;
   
   /**
    * The same listener handles all three callbacks and ignores the event itself, so any edit
    * counts as a change, including the text that load() sets with setText.
    */
   private final DocumentListener documentListener = new DocumentListener()
   {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
         controller.changed();
      }

      @Override
      public void removeUpdate(DocumentEvent e)
      {
         controller.changed();
      }

      @Override
      public void changedUpdate(DocumentEvent e)
      {
         controller.changed();
      }
   };

   MethodBlacklistPanel(MethodBlacklistOptionsPanelController controller)
   {
      this.controller = controller;
      initComponents();
      
      // Attached only after initComponents has created the text area, so edits made before this
      // point are not reported.
      textAreaBlacklist.getDocument().addDocumentListener(documentListener);
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      textPaneInfo = new JTextPane();
      jScrollPane1 = new JScrollPane();
      textAreaBlacklist = new JTextArea();

      textPaneInfo.setEditable(false);
      textPaneInfo.setBorder(null);
      textPaneInfo.setText(NbBundle.getMessage(MethodBlacklistPanel.class, "MethodBlacklistPanel.textPaneInfo.text")); // NOI18N
      // Non-editable, unfocusable and transparent, so the localized help text reads as a label
      // above the list.
      textPaneInfo.setFocusable(false);
      textPaneInfo.setOpaque(false);

      textAreaBlacklist.setColumns(20);
      textAreaBlacklist.setRows(5);
      jScrollPane1.setViewportView(textAreaBlacklist);

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The list has a preferred width of 303 and grows with the panel. The info pane has a
      // preferred width of 0, so its text wraps to the width the list sets.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)
               .addComponent(textPaneInfo, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
            .addContainerGap())
      );
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(textPaneInfo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 157, Short.MAX_VALUE)
            .addContainerGap())
      );
   }// </editor-fold>//GEN-END:initComponents

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JScrollPane jScrollPane1;
   private JTextArea textAreaBlacklist;
   private JTextPane textPaneInfo;
   // End of variables declaration//GEN-END:variables

   void load()
   {
      textAreaBlacklist.setText(NbPreferences.forModule(MethodBlacklistPanel.class)
         .get(METHOD_BLACKLIST_PREF, METHOD_BLACKLIST_DEFAULT));
   }

   void store()
   {
      // Stores the text exactly as typed, line breaks included, under the same key that load()
      // reads.
      NbPreferences.forModule(MethodBlacklistPanel.class)
         .put(METHOD_BLACKLIST_PREF, textAreaBlacklist.getText());
   }

   boolean valid()
   {
      return true;
   }
}
