/*
 * Edits three socket-connection settings and saves them in module preferences: a default hostname,
 * a default port and a data update period. The constructor builds the form, installs input
 * verifiers on the two numeric fields, and then registers one document listener on all three
 * fields so that any edit is reported to the controller. load() turns the stored int and long
 * values into text, and store() parses them back. valid() reuses the verifiers, and store()
 * depends on the text having passed them, because numbers it cannot parse make it throw
 * NumberFormatException.
 */
package at.jku.mevss.concurrencyvisualizer.options;

import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public final class SocketConnectionPanel extends JPanel
{
   public static final String DEFAULT_HOSTNAME_PREF = "defaultHostnamePref";
   public static final String DEFAULT_PORT_PREF = "defaultPortPref";
   public static final String DATA_UPDATE_PERIOD_PREF = "socketConnectionDataUpdatePeriodPref";

   /**
    * Fallbacks used by load() when a key has never been stored. The port and period are typed
    * values, so they are read with getInt and getLong.
    */
   public static final String DEFAULT_HOSTNAME_DEFAULT = "127.0.0.1";
   public static final int DEFAULT_PORT_DEFAULT = 7500;
   public static final long DATA_UPDATE_PERIOD_DEFAULT = 1000L;

   private final SocketConnectionOptionsPanelController controller;
   
   /**
    * One listener serves all three fields. It ignores the event and just calls changed(), so text
    * set by load() also counts as an edit.
    */
   private final DocumentListener documentListener = new DocumentListener()
   {
      @Override
      public void insertUpdate(DocumentEvent e)
      {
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
   
   SocketConnectionPanel(SocketConnectionOptionsPanelController controller)
   {
      this.controller = controller;
      initComponents();
      
      // Accepts only a plain decimal integer from 0 to 65535 inclusive. "7500" passes, and "70000"
      // parses but fails the range check. "abc" or " 7500" throw NumberFormatException and return
      // false. While verify returns false, Swing keeps the focus in the field.
      textFieldDefaultPort.setInputVerifier(new InputVerifier()
      {
         @Override
         public boolean verify(JComponent input) {
            String text = ((JTextField)input).getText();
            try
            {
               int port = Integer.parseInt(text);
               return port >= 0 && port <= 65535;
            }
            catch (NumberFormatException ex)
            {
               return false;
            }
         }
      });
      
      // Accepts any long that is zero or larger: "0" and "1000" pass and "-1" fails. Text with
      // non-digits, or beyond the long range, fails through NumberFormatException.
      textFieldUpdatePeriod.setInputVerifier(new InputVerifier()
      {
         @Override
         public boolean verify(JComponent input)
         {
            String text = ((JTextField)input).getText();
            try
            {
               long period = Long.parseLong(text);
               return period >= 0;
            }
            catch (NumberFormatException ex)
            {
               return false;
            }
         }
      });
      
      // Registered after initComponents, so the resource-bundle texts set during construction are
      // not reported to the controller.
      textFieldDefaultHostname.getDocument().addDocumentListener(documentListener);
      textFieldDefaultPort.getDocument().addDocumentListener(documentListener);
      textFieldUpdatePeriod.getDocument().addDocumentListener(documentListener);
   }

   /** This method is called from within the constructor to
    * initialize the form.
    */
   @SuppressWarnings("unchecked")
   // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
   private void initComponents() {

      labelUpdatePeriod = new JLabel();
      textFieldUpdatePeriod = new JTextField();
      labelUpdatePeriodMs = new JLabel();
      labelDefaultHostname = new JLabel();
      textFieldDefaultHostname = new JTextField();
      labelDefaultPort = new JLabel();
      textFieldDefaultPort = new JTextField();

      org.openide.awt.Mnemonics.setLocalizedText(labelUpdatePeriod, NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.labelUpdatePeriod.text")); // NOI18N

      textFieldUpdatePeriod.setHorizontalAlignment(SwingConstants.TRAILING);
      // The numeric and host fields are right-aligned. Their starting text comes from the resource
      // bundle and is replaced whenever load() runs.
      textFieldUpdatePeriod.setText(NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.textFieldUpdatePeriod.text")); // NOI18N

      org.openide.awt.Mnemonics.setLocalizedText(labelUpdatePeriodMs, NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.labelUpdatePeriodMs.text")); // NOI18N

      org.openide.awt.Mnemonics.setLocalizedText(labelDefaultHostname, NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.labelDefaultHostname.text")); // NOI18N

      textFieldDefaultHostname.setHorizontalAlignment(SwingConstants.TRAILING);
      textFieldDefaultHostname.setText(NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.textFieldDefaultHostname.text")); // NOI18N

      org.openide.awt.Mnemonics.setLocalizedText(labelDefaultPort, NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.labelDefaultPort.text")); // NOI18N

      textFieldDefaultPort.setHorizontalAlignment(SwingConstants.TRAILING);
      textFieldDefaultPort.setText(NbBundle.getMessage(SocketConnectionPanel.class, "SocketConnectionPanel.textFieldDefaultPort.text")); // NOI18N

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // The hostname and port labels form one column with their fields in a second column beside
      // it. The update-period label and field span that same width, and labelUpdatePeriodMs sits 3
      // pixels to the right of the block.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
               .addGroup(layout.createSequentialGroup()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                     .addComponent(labelDefaultPort)
                     .addComponent(labelDefaultHostname))
                  .addGap(18, 18, 18)
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                     .addComponent(textFieldDefaultPort)
                     .addComponent(textFieldDefaultHostname, GroupLayout.DEFAULT_SIZE, 101, Short.MAX_VALUE)))
               .addGroup(layout.createSequentialGroup()
                  .addComponent(labelUpdatePeriod)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                  .addComponent(textFieldUpdatePeriod)))
            .addGap(3, 3, 3)
            .addComponent(labelUpdatePeriodMs)
            .addContainerGap(176, Short.MAX_VALUE))
      );
      // Each row aligns its label and field on the text baseline, stacked as hostname, port, then
      // update period. A trailing gap of 121 that can grow collects the extra height below.
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
         .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(labelDefaultHostname)
               .addComponent(textFieldDefaultHostname, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(labelDefaultPort)
               .addComponent(textFieldDefaultPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
               .addComponent(labelUpdatePeriod)
               .addComponent(textFieldUpdatePeriod, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
               .addComponent(labelUpdatePeriodMs))
            .addContainerGap(121, Short.MAX_VALUE))
      );
   }// </editor-fold>//GEN-END:initComponents

   // Variables declaration - do not modify//GEN-BEGIN:variables
   private JLabel labelDefaultHostname;
   private JLabel labelDefaultPort;
   private JLabel labelUpdatePeriod;
   private JLabel labelUpdatePeriodMs;
   private JTextField textFieldDefaultHostname;
   private JTextField textFieldDefaultPort;
   private JTextField textFieldUpdatePeriod;
   // End of variables declaration//GEN-END:variables

   void load()
   {
      // getInt and getLong match the typed values that store() writes, while the hostname stays a
      // plain string.
      textFieldDefaultHostname.setText(NbPreferences.forModule(SocketConnectionPanel.class)
         .get(DEFAULT_HOSTNAME_PREF, DEFAULT_HOSTNAME_DEFAULT));
      textFieldDefaultPort.setText(Integer.toString(NbPreferences.forModule(SocketConnectionPanel.class)
         .getInt(DEFAULT_PORT_PREF, DEFAULT_PORT_DEFAULT)));
      textFieldUpdatePeriod.setText(Long.toString(NbPreferences.forModule(SocketConnectionPanel.class)
         .getLong(DATA_UPDATE_PERIOD_PREF, DATA_UPDATE_PERIOD_DEFAULT)));
   }

   void store()
   {
      NbPreferences.forModule(SocketConnectionPanel.class)
         .put(DEFAULT_HOSTNAME_PREF, textFieldDefaultHostname.getText());
      // Integer.parseInt and Long.parseLong throw NumberFormatException on text the verifiers
      // reject, so this must follow a true result from valid(). The hostname is written first, so
      // a failure on the port leaves only the hostname saved.
      NbPreferences.forModule(SocketConnectionPanel.class)
         .putInt(DEFAULT_PORT_PREF, Integer.parseInt(textFieldDefaultPort.getText()));
      NbPreferences.forModule(SocketConnectionPanel.class)
         .putLong(DATA_UPDATE_PERIOD_PREF, Long.parseLong(textFieldUpdatePeriod.getText()));
   }

   boolean valid()
   {
      // Checks in order and stops at the first failure. The hostname must not be empty, though
      // whitespace-only text still counts as non-empty. The port and period are then checked by
      // calling the installed verifiers directly, so each numeric rule is defined in one place.
      return !textFieldDefaultHostname.getText().isEmpty()
         && textFieldDefaultPort.getInputVerifier().verify(textFieldDefaultPort)
         && textFieldUpdatePeriod.getInputVerifier().verify(textFieldUpdatePeriod);
   }
}
